/*
 * Part of the sign-in stand-ins (Kakao, Naver, Google+), not of any SDK: the accounts set for this machine
 * in accounts.properties on the class path (stubs/sdk/resources).
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class MachineAccounts {
    private MachineAccounts() {
    }

    /** The value set for the key, or null when it is missing or blank (that service then has no account). */
    public static String get(String key) {
        Properties accounts = new Properties();
        try (InputStream in = MachineAccounts.class.getClassLoader().getResourceAsStream("accounts.properties")) {
            if (in != null) {
                accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return null;
        }
        String value = accounts.getProperty(key);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }
}
