/*
 * Serves a JMX id for this server that outlives restarts by keeping it in the file named at
 * construction, next to a fixed version string. The first getServerId call writes a random UUID
 * there in UTF-8, and later calls read the file back. Any failure is logged and yields null.
 */
package stc.skymobi.management;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.jocean.management.StcServerMXBean;
import org.jocean.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServerFacade implements StcServerMXBean {

    private static final Logger LOG = LoggerFactory
            .getLogger(DefaultServerFacade.class);

    @Override
    public String getVersion() {
        return "0.0.1";
    }

    private final String _filename;

    public DefaultServerFacade(final String fname) {
        this._filename = fname;
    }

    @Override
    public String getServerId() {
        File idfile = new File(this._filename);
        // A missing file is the only trigger for making a new id, so deleting the file resets the
        // id.
        if (!idfile.exists()) {
            UUID id = UUID.randomUUID();
            OutputStream os = null;
            try {
                os = new FileOutputStream(idfile);
                IOUtils.write(id.toString(), os, "UTF-8");
                // The return runs before the finally block, so the stream is closed either way.
                return id.toString();
            } catch (Exception e) {
                LOG.error("exception when write uuid {} to {}, detail: {}",
                        new Object[] { id, this._filename,
                                ExceptionUtils.exception2detail(e) });
            } finally {
                IOUtils.closeQuietly(os);
            }
            // no id is kept: drop what was written, the next read tries again
            idfile.delete();
        } else {
            InputStream is = null;
            try {
                is = new FileInputStream(idfile);
                // Reads with the platform default charset; a UUID is ASCII, so this matches the
                // UTF-8 write. The whole content is returned untrimmed.
                return IOUtils.toString(is);
            } catch (Exception e) {
                LOG.error("exception when load id from {}, detail: {}",
                        this._filename, ExceptionUtils.exception2detail(e));
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        // Reached only after a failed write or read.
        return null;
    }
}
