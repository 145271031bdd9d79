package mellevex.dotcom;

import mellevex.imsession.IMEnv;

/**
 * Devices running this program, as dotcom.conf names them: Self is this device, and each device
 * has NAME.Url (its remote-call address) and NAME.NoObjectTable.
 */
public class DotcomConfig
{
    public static class Device
    {
        private String m_name;

        Device(String name) {
            m_name = name;
        }

        // null for a device that dotcom.conf does not know
        public String getUrl() {
            return IMEnv.getConfigProperty( "dotcom.conf", m_name + ".Url" );
        }

        public boolean isNoObjectTable() {
            return "true".equals( IMEnv.getConfigProperty( "dotcom.conf", m_name + ".NoObjectTable" ) );
        }
    }

    public static Device selfDevice() {
        return getDevice( IMEnv.getConfigProperty( "dotcom.conf", "Self" ) );
    }

    public static Device getDevice(String name) {
        return new Device( name );
    }
}
