// Stands in for the network storage box (FTP + HTTP) for the start command and the tests:
// the box's RETR2 FTP command, which sends a small JPEG copy of a picture instead of the picture.
//   RETR2 *       -> 200 (the probe; the app counts anything but 500 as "RETR2 available")
//   RETR2 <path>  -> like RETR (PASV first, else 425; 150, the data, 226): a JPEG scaled to fit in 160 x 160 px,
//                    computed from the file; 550 when the file is missing or no picture ImageIO can read.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.ftpserver.command.impl.RETR;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;

public class Retr2 extends RETR {
	public static final int SIZE = 160;
	private static final String THUMB = "standin.thumb";

	@Override
	public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		String arg = request.getArgument();
		if ("*".equals(arg)) {
			session.resetState();
			session.write(new DefaultFtpReply(200, "RETR2 <path> sends a JPEG thumbnail within " + SIZE + " px"));
			return;
		}
		byte[] jpg = null;
		FtpFile file = arg == null ? null : session.getFileSystemView().getFile(arg);
		if (file != null && file.isFile())
			jpg = thumbnail((File) file.getPhysicalFile());
		if (jpg == null) {
			session.resetState();
			session.getDataConnection().closeDataConnection();
			session.write(new DefaultFtpReply(550, arg + ": no such picture"));
			return;
		}
		session.setAttribute(THUMB, jpg);
		super.execute(session, context, request);
		session.removeAttribute(THUMB);
	}

	/** RETR sends what this opens: the thumbnail instead of the file. */
	@Override
	public InputStream openInputStream(FtpIoSession session, FtpFile file, long skip) throws IOException {
		byte[] jpg = (byte[]) session.getAttribute(THUMB);
		int off = (int) Math.min(skip, jpg.length);
		return new ByteArrayInputStream(jpg, off, jpg.length - off);
	}

	static byte[] thumbnail(File f) {
		try {
			BufferedImage src = ImageIO.read(f);
			if (src == null)
				return null;
			double k = Math.min(1.0, (double) SIZE / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) Math.round(src.getWidth() * k)), h = Math.max(1, (int) Math.round(src.getHeight() * k));
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(dst, "jpg", o);
			return o.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
