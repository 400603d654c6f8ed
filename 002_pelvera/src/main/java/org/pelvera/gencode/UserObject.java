/*
 * Wraps one Java object for a small text command language: either an existing object, or one built
 * by reflection from a definition line such as "new isPersist m {Mapper1(a|(int) 3)}". invoke then
 * reads a call line such as "call r {db.find(a|(int) 3)}" and calls the named public method on the
 * wrapped object. Both paths split the parameter list on '|' and pass it through updateVector,
 * which fills parallel type and value lists. updateArrays then turns those lists into the Class[]
 * and Object[] that reflection needs, resolving names through uObjects first and sObjects second,
 * both tables of UserObject keyed by name. invoke turns ResultSet and Collection results into data
 * sets.
 */
package org.pelvera.gencode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.pelvera.db.ESDBDataSet;
import org.pelvera.openeas.api.VectorDataSet;

// -----------------------------------------------------
// This class encapsulates a user-defined object.
// It holds relevant types, name...
// -----------------------------------------------------

public class UserObject {
	String name_;
	/**
	 * Class used by invoke to find methods, and by other wrappers as the exact parameter type when
	 * this object is passed as an argument.
	 */
	Class aclass_;
	Object obj_;
	/**
	 * For objects built from a definition line this keeps the short name as written, for example
	 * "Integer" rather than "java.lang.Integer".
	 */
	String type_;
	Category logger_ = null;

	// keep track of the session
	String sessionId_;

	// persistence
	boolean persist_ = false;
	
	// ----------------------------------------------------------------------
	// constructor wrapping an existing object (or a class given by name)
	// ----------------------------------------------------------------------
	public UserObject(Object obj, String name, Category logger) throws Exception {
		obj_ = obj;
		name_ = name;
		logger_ = logger; 
	    try {
			// no object given: the name is taken as the class name
			if (obj == null) {
				type_ = name;
				// With no object the name must be a fully qualified class name; obj_ stays null,
				// so reflection can only run static methods on it.
				aclass_ = Class.forName(name);
			} else {
				type_ = obj_.getClass().getName();
				aclass_ = Class.forName(type_);
			}
		} catch (Exception e) {
		    // Any lookup failure falls back to java.lang.Object, so invoke can then find only
		    // Object's own methods.
		    logger_.debug("UserObject("+obj+","+name+"): can't guess class name, default java.lang.Object: "+e);
			// we fix the class name to java.lang.Object
			type_ = "java.lang.Object";
			aclass_ = Object.class;
		}
	}
	

	// ----------------------------------------------------------------------
	// constructor creating a java object from a definition line
	// ----------------------------------------------------------------------
	public UserObject(String line, int lnb, Hashtable uObjects, Hashtable sObjects, Category logger) throws Exception {
		logger_ = logger;

		line = line.trim();
		StringTokenizer st = new StringTokenizer(line);
		// The leading word is used only to locate the name; an empty line throws
		// NoSuchElementException here rather than the syntax IOException.
		String first = st.nextToken();
		if (!st.hasMoreTokens()) {
			throw new IOException(syntaxError(line, lnb));
		}
		String persist = st.nextToken();
		// The keyword is matched case-insensitively and must come directly before the name.
		if (persist.equalsIgnoreCase("isPersist")) {
			persist_ = true;
			name_ = st.nextToken();
		} else {
			name_ = persist;
		}

		if (!st.hasMoreTokens()) {
			throw new IOException(syntaxError(line, lnb));
		}
		// Everything after the name, searched past the leading word and isPersist, is taken as the
		// body, expected as {Class(p1|p2)}; the braces are cut off blindly as first and last characters.
		int from = line.indexOf(persist, first.length()) + (persist_ ? persist.length() : 0);
		// Trace for "new m {X()}": persist is "m", from = 4 + 0, the name is found at 4, and the
		// rest trims to "{X()}"; with isPersist, from also skips the keyword's 9 characters.
		String c = line.substring(line.indexOf(name_, from) + name_.length(), line.length()).trim();

		// {Mapper1(param1|param2)}
		c = c.substring(1, c.length() - 1);

		// Mapper1
		String className = c.substring(0, c.indexOf('('));
		// Set before the short wrapper names below are expanded.
		type_ = className;

		// param1|param2
		String listParams = c.substring(c.indexOf('(') + 1, c.lastIndexOf(')'));

		logger_.debug("className =<" + className + ">, listParams=<" + listParams + ">");

		// Only these java.lang names may be written short; every other class must be fully
		// qualified or Class.forName fails and the exception leaves the constructor.
		if (className.compareTo("String") == 0) {
			className = "java.lang.String";
		}
		if (className.compareTo("Boolean") == 0) {
			className = "java.lang.Boolean";
		}
		if (className.compareTo("Byte") == 0) {
			className = "java.lang.Byte";
		}
		if (className.compareTo("Character") == 0) {
			className = "java.lang.Character";
		}
		if (className.compareTo("Class") == 0) {
			className = "java.lang.Class";
		}
		if (className.compareTo("Double") == 0) {
			className = "java.lang.Double";
		}
		if (className.compareTo("Float") == 0) {
			className = "java.lang.Float";
		}
		if (className.compareTo("Integer") == 0) {
			className = "java.lang.Integer";
		}
		if (className.compareTo("Long") == 0) {
			className = "java.lang.Long";
		}
		if (className.compareTo("Number") == 0) {
			className = "java.lang.Number";
		}
		if (className.compareTo("Short") == 0) {
			className = "java.lang.Short";
		}

		aclass_ = Class.forName(className);

		// param1|param2
		StringTokenizer pst = new StringTokenizer(listParams, "|");
		// Both vectors grow together, so index i names the same parameter in each.
		Vector vparamType = new Vector();
		Vector vparamValue = new Vector();

		updateVector(vparamType, vparamValue, pst);

		java.lang.Class[] intArgsClass = new java.lang.Class[vparamType.size()];
		Object[] pars = new Object[vparamValue.size()];

		updateArrays(intArgsClass, pars, vparamType, vparamValue, uObjects, sObjects);

		// getConstructor needs a public constructor whose parameter types match intArgsClass
		// exactly; "(int)" selects an int parameter, not Integer.
		java.lang.reflect.Constructor construct = aclass_.getConstructor(intArgsClass);
		// Exceptions from the constructor itself are not caught and reach the caller.
		obj_ = construct.newInstance(pars);
	}

	// ----------------------------------------------------------------------
	// invoke methods of stored java objects
	// ----------------------------------------------------------------------
	public Object invoke(String line, int lnb, Hashtable uObjects, Hashtable sObjects) throws Exception {

		// Unlike the definition constructor, the line is not trimmed first.
		StringTokenizer st = new StringTokenizer(line);
		String first = st.nextToken();

		logger_.debug("line=<" + line + ">");

		if (!st.hasMoreTokens()) {
			throw new IOException(syntaxError(line, lnb));
		}
		
		String rObj = st.nextToken();

		// the name is searched past the leading word, which may contain it
		int from = line.indexOf(first) + first.length();
		// Trace for "call r {db.find(a|(int) 3)}": from = 4, "r" is found at 5, and the remainder
		// trims to "{db.find(a|(int) 3)}".
		String c = line.substring(line.indexOf(rObj, from) + rObj.length(), line.length()).trim();

		// {RequalsS.Mapper1(param1|param2)}
		c = c.substring(1, c.length() - 1);

		// RequalsS.Mapper1(param1|param2)
		int opar = c.indexOf('(');
		// Only the part before '(' is searched, so "a.b.c(x)" gives method "c"; a body with no dot
		// makes the substring below throw StringIndexOutOfBoundsException.
		int dotp = c.substring(0, opar).lastIndexOf('.');

		// RequalsS
		String initObj = c.substring(0, dotp);

		// Mapper1
		String methodName = c.substring(dotp + 1, opar);

		// param1|param2
		String paramsList = c.substring(opar + 1, c.length() - 1);

		// initObj is only logged; the method always runs on this wrapper's own obj_.
		logger_.debug("initObj=[" + initObj + "] methodName=[" + methodName + "] paramsList=[" + paramsList + "]");

		StringTokenizer pst = new StringTokenizer(paramsList, "|");

		// Class[] { int.class, float.class}
		Vector vparamType = new Vector();
		Vector vparamValue = new Vector();

		updateVector(vparamType, vparamValue, pst);

		java.lang.Class[] intArgsClass = new java.lang.Class[vparamType.size()];

		// Object[] { new Integer(37), new Float(2.7)}
		Object[] pars = new Object[vparamValue.size()];

		updateArrays(intArgsClass, pars, vparamType, vparamValue, uObjects, sObjects);

		try {
			// getMethod finds public methods, inherited ones included, by exact parameter types.
			Method m = aclass_.getMethod(methodName, intArgsClass);

			Object r = m.invoke(obj_, pars);

			// ResultSet results are wrapped for the database layer; the remaining constructor
			// arguments are passed as null.
			if (r instanceof java.sql.ResultSet) {
				logger_.debug("r instanceof ResultSet");

				return new ESDBDataSet((java.sql.ResultSet) r, null, null, null, null);

			} else if (r instanceof java.util.Collection) {
				logger_.debug("r instanceof Collection");

				// A Vector is wrapped as it is; any other Collection is first copied, in iterator
				// order, into a new Vector.
				if (r instanceof java.util.Vector) {
					return new VectorDataSet(1, (java.util.Vector) r);
				}

				java.util.Iterator iter = ((java.util.Collection) r).iterator();
				Vector newvec = new Vector();
				while (iter.hasNext()) {
					newvec.add(iter.next());
				}
				return new VectorDataSet(1, newvec);
			}

			logger_.debug("r instanceof <nothing> :-)");

			if (r == null) {
				logger_.debug("r is null :-(");
			}

			// Any other result, null included, is returned unchanged.
			return r;
		} catch (NoSuchMethodException nsme) {
			// The three reflection failures are only logged and the method returns null, which
			// callers cannot tell apart from a null result; parsing and class-loading errors still
			// propagate.
			logger_.error("NoSuchMethodException (invoke):" + nsme + " - initObj=[" + initObj + "] methodName="
					+ "[" + methodName + "] paramsList=[" + paramsList + "]");
		} catch (IllegalAccessException iae) {
			logger_.error("IllegalAccessException (invoke):" + iae + " - initObj=[" + initObj + "] methodName=["
					+ methodName + "] paramsList=[" + paramsList + "]");
		} catch (InvocationTargetException ite) {
			// the cause of the exception above is logged as well
			Throwable cause =  ite.getCause();

			logger_.error("InvocationTargetException (invoke):" + ite + " - cause: "+ cause+ " initObj=[" + initObj + "] methodName="
					+ "[" + methodName + "] paramsList=[" + paramsList + "]");
			if (cause != null) {
				// The cause's stack trace also goes to standard error, in addition to the log
				// entry.
				cause.printStackTrace(System.err);
			}

		}

		return null;

	}

	// ----------------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------------
	private void updateVector(Vector vparamType, Vector vparamValue, StringTokenizer pst) {
		// StringTokenizer skips empty tokens, so "a||b" yields two parameters, not three.
		while (pst.hasMoreTokens()) {
			String param = pst.nextToken().trim();

			String atype = null;
			String avalue = null;

			// A typed parameter is "(type)value", starting with '(': "(int)
			// 37" gives type "int" and value "37". Values cannot contain '|', which separates
			// parameters.
			if (param.startsWith("(")) {
				// A '(' with no closing ')' gives index -1 and makes this substring throw.
				atype = param.substring(1, param.indexOf(')')).trim();
				avalue = param.substring(param.indexOf(')') + 1, param.length()).trim();
			} else {
				atype = null; // null for a simple value
				avalue = param;
			}

			logger_.debug("param[" + param + "] atype=[" + atype + "] avalue=[" + avalue + "]");

			vparamType.add(atype);
			vparamValue.add(avalue);

		}
	}

	/**
	 * Works in two passes: the first sets each parameter class and may rewrite vparamType, and the
	 * second builds values from the updated types. An untyped "\"hi\"" not found in either table
	 * is given type java.lang.String in the first pass, so the second strips its quotes.
	 */
	private void updateArrays(Class[] intArgsClass, Object[] pars, Vector vparamType, Vector vparamValue,
			Hashtable uObjects, Hashtable sObjects) throws ClassNotFoundException {
		try {
			for (int i = 0; i < vparamType.size(); i++) {

				String atype = (String) vparamType.get(i);
				if (atype == null) {
					// Untyped values are looked up here with no null checks, so uObjects must be
					// non-null and, when a name is missing from it, sObjects too.
					UserObject uo = (UserObject) uObjects.get(vparamValue.get(i));
					if (uo == null) {
						uo = (UserObject) sObjects.get(vparamValue.get(i));
					}

					if (uo == null) {
						/* not found in the context: a value containing a quote is taken as a java.lang.String */
						String val = (String) vparamValue.get(i);
						// The quote may appear anywhere in the value; an unquoted name found in
						// neither table keeps a null class here and a null value in the second
						// pass.
						if (val.indexOf('\"') != -1) {
							intArgsClass[i] = String.class;
							vparamType.setElementAt("java.lang.String", i);
						} else {
						    logger_.debug("we do nothing else...");
						}
					} else {
						// The wrapper's recorded class becomes the parameter type, so the target
						// method must declare exactly that type.
						intArgsClass[i] = uo.getObjectClass();
						vparamType.setElementAt(uo.getStringType(), i);
						pars[i] = uo.getObject();
					}

				} else if (atype.compareTo("String") == 0) {
					intArgsClass[i] = String.class;
				} else if (atype.compareTo("int") == 0) {
					intArgsClass[i] = Integer.TYPE;
				} else if (atype.compareTo("boolean") == 0) {
					intArgsClass[i] = Boolean.TYPE;
				} else if (atype.compareTo("float") == 0) {
					intArgsClass[i] = Float.TYPE;
				} else if (atype.compareTo("double") == 0) {
					intArgsClass[i] = Double.TYPE;
				} else if (atype.compareTo("char") == 0) {
					intArgsClass[i] = Character.TYPE;
				} else if (atype.compareTo("byte") == 0) {
					intArgsClass[i] = Byte.TYPE;
				} else if (atype.compareTo("long") == 0) {
					intArgsClass[i] = Long.TYPE;
				} else if (atype.compareTo("short") == 0) {
					intArgsClass[i] = Short.TYPE;
                } else {
                    //we have a properly defined object, its class is loaded by name
                    logger_.debug("We have a properly defined object !!!!");
                    // Short names such as "Integer" are not expanded here, so any other declared
                    // type must be fully qualified.
                    intArgsClass[i] = Class.forName(atype);
				}
				logger_.debug("intArgsClass[i]=<" + intArgsClass[i] + ">");

			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// Rethrown after printing so the constructor or invoke stops instead of calling with a
			// missing class.
			throw e;
		}

		for (int i = 0; i < vparamValue.size(); i++) {

			String param = (String) vparamValue.get(i);
			String atype = (String) vparamType.get(i);

			// A type still null here means the name was not found in the first pass; the lookups
			// are repeated and pars[i] stays null if they fail again.
			if (atype == null) {
				UserObject uo = (UserObject) uObjects.get(param);
				if (uo != null) {
					pars[i] = uo.getObject();
				} else {
					uo = (UserObject) sObjects.get(param);
					if (uo != null) {
						pars[i] = uo.getObject();
					}
				}
			} else if (((param.length() > 1) && (param.indexOf("\"") == 0) && (param.lastIndexOf("\"") == param.length() - 1))) {
				// quoted value: the quotes are removed
				pars[i] = param.substring(1, param.length() - 1);
			} else if (atype.compareTo("int") == 0) {
				// "(int) 37" yields Integer 37, which reflection unboxes for an int parameter;
				// text that does not parse throws NumberFormatException out of the caller.
				pars[i] = new Integer(param);
			} else if (atype.compareTo("boolean") == 0) {
				pars[i] = new Boolean(param);
			} else if (atype.compareTo("float") == 0) {
				pars[i] = new Float(param);
			} else if (atype.compareTo("double") == 0) {
				pars[i] = new Double(param);
			} else if (atype.compareTo("char") == 0) {
				// Only the first character is kept; an empty value throws here.
				pars[i] = new Character(param.charAt(0));
			} else if (atype.compareTo("byte") == 0) {
				pars[i] = new Byte(param);
			} else if (atype.compareTo("long") == 0) {
				pars[i] = new Long(param);
			} else if (atype.compareTo("short") == 0) {
				pars[i] = new Short(param);
			} else {
			    
			    // Covers declared class types and types copied from found wrappers;
			    // "(java.lang.String) abc" ends up as the raw text "abc".
			    logger_.debug("updateArrays: we try to get the UserObject");
			    
			    UserObject uo = null;
				if (uObjects != null) {
					uo = (UserObject) uObjects.get(param);
				}
				if (uo != null) { 
				    logger_.debug("updateArrays: uo is not null, we get it in uObjects");				    
					pars[i] = uo.getObject();
				} else {
				    if (sObjects != null) {
						uo = (UserObject) sObjects.get(param);
				    }
					if (uo != null) {
					    logger_.debug("updateArrays: uo is not null, we get it in sObjects");				    					    
						pars[i] = uo.getObject();
					} else {
					    logger_.debug("updateArrays: uo is null, we only use the word as a string");				    					    
						pars[i] = param;
					}
				}
			}
			logger_.debug("parse value=<" + pars[i] + ">");

		}
	}

	// ----------------------------------------------------------------------
	// Miscellaneous Methods
	// ----------------------------------------------------------------------
	public void close() {
		// persist_ and sessionId_ are kept, but with the logger cleared any later call that logs
		// would fail, so the wrapper must not be used afterwards.
		logger_ = null;
		type_ = null;
		name_ = null;
		aclass_ = null;
		obj_ = null;
	}

	
	// ----------------------------------------------------------------------
	// Get methods
	// ----------------------------------------------------------------------
	protected String getName() {
		return name_;
	}

	protected String getStringType() {
		return type_;
	}

	/**
	 * Read by updateArrays as the exact parameter type when this object is passed as an argument.
	 */
	protected Class getObjectClass() {
		return aclass_;
	}

	protected Object getObject() {
		return obj_;
	}

	// ----------------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------------
	private String syntaxError(String msg, int lnb) {
		return "Syntax error line " + lnb + ": " + msg;
	}

	public boolean isPersist() {
		// True only when a definition line had the isPersist keyword; the wrapping constructor
		// always leaves it false.
		return persist_;
	}

}
