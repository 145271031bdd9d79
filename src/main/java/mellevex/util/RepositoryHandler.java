package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

public class RepositoryHandler
{
    // The env.conf key of the folder that holds the study folders
    public static final String DATA = "DATADIR";

    public static String getLocation(String kind, String siuid) {
        return new File( IMEnvBase.getEnv( kind ), siuid ).getPath();
    }
}
