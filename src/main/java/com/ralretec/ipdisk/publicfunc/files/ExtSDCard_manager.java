/*
 * Maps filesystem paths on the external SD card to DocumentFile entries under the tree URI kept in
 * Global.permissionTreeUri, and checks whether that grant covers the card's volume root.
 * hasExtSdcardWritableAccess reloads the shared URI, while getDocumentFile only reads it and
 * Global.externalSDCardRoot, returning null when either is unset.
 */
package com.ralretec.ipdisk.publicfunc.files;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.io.File;
import java.util.List;

// External SD card operations.

public class ExtSDCard_manager {
    public Context mContext;

    public static final int WRITE_ACCESS_OK = 0;
    public static final int NO_WRITE_ACCESS = 1;
    public static final int WRITE_ACCESS_PERMISSOIN_OK = 2;

    public int extSDCard_Level;

    public ExtSDCard_manager(Context context) {
        mContext = context;
        extSDCard_Level = 0;
    }

    /**
     * Returns null if the path does not exist, lies outside the root after canonicalization, or
     * any segment is missing under the tree.
     */
    public DocumentFile getDocumentFile(String path) {
        final File file = new File(path);
        if (!file.exists())
            return null;

        if (Global.permissionTreeUri == null)
            return null;
        final String basePath = Global.externalSDCardRoot;
        if (basePath == null)
            return null;
        // Compares the raw path, not its canonical form, so only an exact match returns the tree
        // root itself.
        if (path.equals(basePath))// root folder
            return DocumentFile.fromTreeUri(mContext, Global.permissionTreeUri);

        String relativePath = null;
        try {
            // Skips the root plus its '/'. For example, root /storage/ABCD-1234 and
            // /storage/ABCD-1234/Files/a.txt give Files/a.txt. A canonical path not under the root
            // yields null.
            final String canonicalPath = file.getCanonicalPath();
            if (!canonicalPath.startsWith(basePath + "/"))
                return null;
            relativePath = canonicalPath.substring(basePath.length() + 1); // e.g. Files/textfile.txt
        } catch (Exception e) {
            return null;
        }

        // walk down the tree one path segment at a time
        DocumentFile docFile = DocumentFile.fromTreeUri(mContext, Global.permissionTreeUri);
        // For Files/a.txt this gives [Files, a.txt]; the first lookup runs before the loop, which
        // descends the remaining segments and stops once a lookup returns null.
        String[] parts = relativePath.split("\\/");
        int i = 0;
        docFile = docFile.findFile(parts[i]);
        while (i < parts.length - 1 && (docFile) != null) {
            i++;
            docFile = docFile.findFile(parts[i]);
        }
        return docFile;

    }


    public boolean hasExtSdcardWritableAccess() {
        boolean hasWriteAccess = false;

        // Overwrites the shared tree URI even when the preference yields null, which then makes
        // getDocumentFile return null too.
        Global.permissionTreeUri = Utils.extSDCard_preference(mContext, 0 , null);

        if (Global.permissionTreeUri != null) {
            List<String> fiedParts = Global.permissionTreeUri.getPathSegments();
            if (fiedParts != null && fiedParts.size() > 1) {
                // the granted tree must be a volume root ("<volume>:") whose volume name matches the SD card root folder
                String uri = fiedParts.get(1);

                if (uri != null) {
                    int i = uri.indexOf(':');
                    // The colon must be the last character: ABCD-1234: passes, while
                    // ABCD-1234:Files, a subfolder grant, fails.
                    if (i != -1 && i == uri.length() - 1 && Global.externalSDCardRoot != null) {
                        int ii = Global.externalSDCardRoot.lastIndexOf('/');
                        // For root /storage/ABCD-1234 the last folder is ABCD-1234, which is
                        // compared with the segment minus its colon.
                        if (ii != -1 && Global.externalSDCardRoot.substring(ii + 1).equals(uri.substring(0, uri.length() - 1))) {

                            DocumentFile docfile = DocumentFile.fromTreeUri(mContext, Global.permissionTreeUri);
                            if (docfile != null && docfile.exists())
                                hasWriteAccess = true;


                        }
                    }
                }
            }
        }
        return hasWriteAccess;
    }
}
