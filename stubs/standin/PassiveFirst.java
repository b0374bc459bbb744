// Stands in for the network storage box (FTP + HTTP) for the start command and the tests:
// like the box's FTP server, MLSD and RETR2 <path> without a PASV/EPSV since the last data
// command get one reply, "425 Use PASV first", so a bare probe such as "MLSD *" (which the app
// sends with sendCommand) never leaves a second reply behind on the control connection.
package standin;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;

public class PassiveFirst extends DefaultFtplet {
	private static final String READY = "standin.passive";
	private static final List<String> DATA = Arrays.asList("LIST", "NLST", "MLSD", "RETR", "RETR2", "STOR", "STOU", "APPE");

	@Override
	public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
		String cmd = request.getCommand().toUpperCase();
		if (!DATA.contains(cmd) || (cmd.equals("RETR2") && "*".equals(request.getArgument())))
			return FtpletResult.DEFAULT;
		boolean ready = session.getAttribute(READY) != null;
		session.removeAttribute(READY);
		if (!ready && (cmd.equals("MLSD") || cmd.equals("RETR2"))) {
			session.write(new DefaultFtpReply(425, "Use PASV first."));
			return FtpletResult.SKIP;
		}
		return FtpletResult.DEFAULT;
	}

	@Override
	public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
		String cmd = request.getCommand().toUpperCase();
		if ((cmd.equals("PASV") || cmd.equals("EPSV")) && reply != null && reply.getCode() / 100 == 2)
			session.setAttribute(READY, Boolean.TRUE);
		return FtpletResult.DEFAULT;
	}
}
