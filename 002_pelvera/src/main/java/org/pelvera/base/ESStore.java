package org.pelvera.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.pelvera.util.AppConfiguration;

/**
 * The one store of the application: its settings and its live clients by id.
 */
public class ESStore {
    private static ESStore instance_ = null;
    AppConfiguration cnf_ = new AppConfiguration();
    Hashtable clients_ = new Hashtable();
    SecureRandom random_ = new SecureRandom();

    /**
     * Creates the store once, from the settings file named by the servlet's init parameter
     * config: a path inside the web application or a file. Relative app.RootDir, app.Offtmpl and
     * app.UploadDir settings are taken from the folder that holds that file.
     */
    public static synchronized ESStore getInstance(ServletConfig cfg) throws Exception {
        if (instance_ != null) return instance_;
        String name = cfg.getInitParameter("config");
        File file = new File(name);
        String real = cfg.getServletContext().getRealPath(name);
        if (real != null && new File(real).exists()) file = new File(real);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        String[] paths = {"app.RootDir", "app.Offtmpl", "app.UploadDir"};
        for (int i = 0; i < paths.length; i++) {
            String p = props.getProperty(paths[i]);
            if (p != null && !new File(p).isAbsolute())
                props.setProperty(paths[i], new File(file.getAbsoluteFile().getParentFile(), p).getPath());
        }
        ESStore store = new ESStore();
        store.cnf_.parseProperties(props);
        instance_ = store;
        return instance_;
    }

    public static ESStore getInstance() {
        return instance_;
    }

    public AppConfiguration getShopConfiguration() {
        return cnf_;
    }

    /**
     * The live client of that id, else a new one: under that id when one is given, so that a
     * persisted cookie comes back, under a fresh id otherwise. An expired client is ended first.
     */
    public synchronized OpenClient getClient(String id, HttpServletRequest req) throws Exception {
        OpenClient client = (id == null) ? null : (OpenClient)clients_.get(id);
        if (client != null && client.sessionExpired()) {
            endClient(id);
            client = null;
        }
        if (client == null) {
            if (id == null) id = Long.toHexString(random_.nextLong() & Long.MAX_VALUE);
            client = new OpenClient(id, cnf_, req);
            clients_.put(id, client);
        }
        return client;
    }

    public synchronized void endClient(String id) {
        if (id != null) clients_.remove(id);
    }
}
