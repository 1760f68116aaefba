/*
 * A stand-in for the company directory at https://directory.shell.example, the maker's server,
 * which cannot be had here. It serves a folder's files at the paths DirectoryUrls gives:
 * entries/<code>.txt and .sig, entries2/<code>.txt and .sig, logos/<name>.png, and
 * apps/merchant.txt and .sig; anything else, or a file the folder lacks, is a 404.
 *
 * At start it makes a self-signed certificate for directory.shell.example (keytool, into a
 * temporary key store), signs each .txt of the folder that has no .sig with the certificate's key,
 * and once it answers, writes a trust store holding that certificate. The app does not know that
 * key, so a real lookup of a served entry ends at NOT_BELIEVED, as it should.
 *
 * Run (as root for port 443, the port the app asks):
 *   java stubs/directory/DirectoryStub.java stubs/directory/sample 443 [trust-store]
 * and start the app with
 *   -Djdk.net.hosts.file=stubs/directory/hosts -Djavax.net.ssl.trustStore=<trust-store>
 *   -Djavax.net.ssl.trustStorePassword=changeit
 * The trust store is <tmp>/directory-trust.p12 unless named.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DirectoryStub {
    private static final String HOST = "directory.shell.example";
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** The only paths the directory has; nothing else is looked for in the folder. */
    private static final String PATHS =
            "/(entries2?/[a-z0-9-]+\\.(txt|sig)|logos/[a-z0-9-]+\\.png|apps/merchant\\.(txt|sig))";

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        Path trust = Paths.get(args.length > 2 ? args[2]
                : System.getProperty("java.io.tmpdir") + "/directory-trust.p12");

        Path keys = Files.createTempDirectory("directory-stub").resolve("keys.p12");
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "directory", "-keyalg", "EC", "-groupname", "secp256r1",
                "-sigalg", "SHA256withECDSA", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST,
                "-validity", "30", "-storetype", "PKCS12", "-keystore", keys.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        Files.delete(keys);
        Files.delete(keys.getParent());

        PrivateKey key = (PrivateKey) store.getKey("directory", PASSWORD);
        for (String part : new String[] {"entries", "entries2", "apps"}) {
            signUnsigned(folder.resolve(part), key);
        }

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(folder, exchange));
        server.start();

        // Written last, so a start that waits for the trust store finds the server answering.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("directory", store.getCertificate("directory"));
        try (OutputStream out = Files.newOutputStream(trust)) {
            trusted.store(out, PASSWORD);
        }
        System.out.println("directory stand-in: https://" + HOST + ":" + port + " serves " + folder
                + "; trust store " + trust + " (password changeit)");
    }

    /** Signs each .txt that has no .sig: base64 of the DER ECDSA signature, one line. */
    private static void signUnsigned(Path part, PrivateKey key) throws Exception {
        if (!Files.isDirectory(part)) return;
        try (var files = Files.list(part)) {
            for (Path text : (Iterable<Path>) files::iterator) {
                String name = text.getFileName().toString();
                if (!name.endsWith(".txt")) continue;
                Path sig = part.resolve(name.substring(0, name.length() - 4) + ".sig");
                if (Files.exists(sig)) continue;
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(key);
                signer.update(Files.readAllBytes(text));
                Files.write(sig, (Base64.getEncoder().encodeToString(signer.sign()) + "\n")
                        .getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    private static void answer(Path folder, HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getRawPath();
        Path file = folder.resolve(path.substring(1));
        boolean served = "GET".equals(exchange.getRequestMethod()) && path.matches(PATHS)
                && Files.isRegularFile(file);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + (served ? 200 : 404));
        if (!served) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
