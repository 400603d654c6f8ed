package org.pelvera.util;

//
// Marker interface for a data source wrapper; declares no methods.
//
public interface DataSourceWrapper {
}
