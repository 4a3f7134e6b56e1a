package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Android's "AndroidCAStore" key store, the device's trusted CA certificates, which
 * the JVM lacks: JSONParser builds its HTTPS scheme from KeyStore.getInstance("AndroidCAStore") and
 * without one fails before it sends anything. It is read-only, as on a device, and holds the
 * certificates installed with {@link #install}, as a user installs a CA.
 */
public final class DeviceCaStore extends KeyStoreSpi {

    private static final Map<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();

    /** Registers the key store type (once per JVM) and adds the certificate to it. */
    public static synchronized void install(String alias, Certificate certificate) {
        CERTIFICATES.put(alias, certificate);
        if (Security.getProvider("StandInDeviceCaStore") == null) {
            @SuppressWarnings("deprecation")
            Provider provider = new Provider("StandInDeviceCaStore", 1.0, "AndroidCAStore of the device") {
                {
                    putService(new Service(this, "KeyStore", "AndroidCAStore", DeviceCaStore.class.getName(), null, null) {
                        @Override
                        public Object newInstance(Object parameter) {
                            return new DeviceCaStore();
                        }
                    });
                }
            };
            Security.addProvider(provider);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return CERTIFICATES.get(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(CERTIFICATES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return CERTIFICATES.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return CERTIFICATES.size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return CERTIFICATES.containsKey(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate> e : CERTIFICATES.entrySet()) {
            if (e.getValue().equals(cert)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException();
    }
}
