package cronapi;

/**
 * Stand-in for the host's cronapi.AppConfig: the app's id is the system property "app.guid".
 */
public class AppConfig {

    public static String guid() {
        return System.getProperty("app.guid");
    }

}
