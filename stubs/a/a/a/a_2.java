// Stand-in for the embedded HTTP server library (renamed a.a.a.a_2): hands on to NanoHTTPD 2.3.1.
package a.a.a;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class a_2 extends NanoHTTPD {

    public a_2(int port) {
        super(port);
    }

    /** Starts listening. */
    public void b() throws IOException {
        start();
    }

    /** Serves one request. */
    public abstract m a(k request);

    @Override
    public Response serve(IHTTPSession session) {
        return a(new k(session));
    }

    /** A text/html 200 response. */
    public m b(String html) {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        return new m(Response.Status.OK, "text/html; charset=utf-8", new ByteArrayInputStream(bytes), bytes.length);
    }

    /** A response streaming the data. */
    public m a(m.c status, String mime, InputStream data) {
        return new m(Response.Status.valueOf(status.name()), mime, data, -1);
    }

    public static class m extends Response {
        public enum c { OK, NOT_FOUND }

        m(Response.IStatus status, String mime, InputStream data, long length) {
            super(status, mime, data, length);
        }

        /** Adds a header. */
        public void a(String name, String value) {
            addHeader(name, value);
        }
    }

    public enum l { GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK }

    public static class n extends Exception {
        public n(String message) {
            super(message);
        }
    }

    /** A request. */
    public static class k {
        private final IHTTPSession session;

        k(IHTTPSession session) {
            this.session = session;
        }

        public String g() {
            return session.getUri();
        }

        /** The cookies; those set or deleted go out with the response. */
        public d b() {
            return new d(session.getCookies());
        }

        public l d() {
            return l.valueOf(session.getMethod().name());
        }

        /** Query and form parameters; a file field gives the uploaded file's name. */
        public Map<String, String> e() {
            return session.getParms();
        }

        /** Reads the body; a file field puts its temp file's path in files. */
        public void a(Map<String, String> files) throws IOException, n {
            try {
                session.parseBody(files);
            } catch (ResponseException e) {
                throw new n(e.getMessage());
            }
        }
    }

    /** A request's cookies. */
    public static class d {
        private final CookieHandler cookies;

        d(CookieHandler cookies) {
            this.cookies = cookies;
        }

        public String b(String name) {
            return cookies.read(name);
        }

        public void a(String name, String value, int days) {
            cookies.set(name, value, days);
        }

        public void a(String name) {
            cookies.delete(name);
        }
    }
}
