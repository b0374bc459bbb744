// Stands in for the network storage box (FTP + HTTP) for the start command and the tests:
// the box's FTP file system, the user's home folder on disk. Like the box, it lists dot files
// (".hidden.txt") in LIST and MLSD; the app itself hides them unless "show hidden files" is on.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.filesystem.nativefs.impl.NativeFileSystemView;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

public class ShownFiles extends NativeFileSystemView {
	private final User user;

	public ShownFiles(User user) throws FtpException {
		super(user, false);
		this.user = user;
	}

	@Override
	public FtpFile getFile(String name) {
		return shown(super.getFile(name), user);
	}

	@Override
	public FtpFile getHomeDirectory() {
		return shown(super.getHomeDirectory(), user);
	}

	@Override
	public FtpFile getWorkingDirectory() {
		return shown(super.getWorkingDirectory(), user);
	}

	static FtpFile shown(FtpFile f, User user) {
		return f == null ? null : new Shown(f.getAbsolutePath(), (File) f.getPhysicalFile(), user);
	}

	static class Shown extends NativeFtpFile {
		private final User user;

		Shown(String name, File file, User user) {
			super(name, file, user);
			this.user = user;
		}

		@Override
		public boolean isHidden() {
			return false;
		}

		@Override
		public List<FtpFile> listFiles() {
			List<FtpFile> l = super.listFiles();
			if (l == null)
				return null;
			List<FtpFile> out = new ArrayList<FtpFile>();
			for (FtpFile f : l)
				out.add(shown(f, user));
			return out;
		}
	}
}
