/*
 * Serves files under external storage as documents. file() turns an id into a path by dropping
 * everything up to the first colon, and id() turns a path back into a "primary:" id. Every query,
 * create and rename goes through these two against the live file system. register() attaches an
 * instance behind MANAGE_DOCUMENTS so tests reach it through a ContentResolver.
 */
package com.solronia.camera;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file-backed document provider for the storage-access tests: documents are the files under
 * external storage, named "primary:relative/path" as the platform's storage provider names them.
 */
public class TreeDocumentsProvider extends DocumentsProvider {
    /**
     * This is the authority the platform's storage provider uses, so tree and document URIs built
     * for it resolve here.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Registers the provider for its authority, protected as a documents provider must be. */
    static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TreeDocumentsProvider.class).create(info);
    }

    private static File file(String id) {
        // For "primary:DCIM/a.jpg" this gives <external>/DCIM/a.jpg. An id without a colon is used
        // whole, because indexOf gives -1 and the substring then starts at 0.
        return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
    }

    private static String id(File f) {
        String root = Environment.getExternalStorageDirectory().getPath();
        // The file must lie strictly below the root: with root /sdcard, the file
        // /sdcard/DCIM/a.jpg becomes primary:DCIM/a.jpg.
        return "primary:" + f.getPath().substring(root.length() + 1);
    }

    private static Cursor rows(String[] projection, File... files) {
        // A null projection falls back to the id and name columns. RowBuilder.add drops any column
        // the projection lacks, so all four values can always be offered.
        MatrixCursor c = new MatrixCursor(projection != null ? projection
                : new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
        for (File f : files) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f))
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg")
                    .add(Document.COLUMN_SIZE, f.length());
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // No roots are listed, because tests address documents directly by id.
        return new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        return rows(projection, file(documentId));
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        // parentId must name an existing directory for listFiles to return its entries.
        return rows(projection, file(parentId).listFiles());
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File f = new File(file(parentId), displayName);
        try {
            // mkdir and createNewFile return false when the entry already exists or cannot be
            // made. That case is reported as FileNotFoundException, the one checked exception this
            // method may throw.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) {
                throw new FileNotFoundException("exists: " + f);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(f);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        // The rename stays within the same parent directory, and the returned id reflects the new
        // name.
        File to = new File(file(documentId).getParentFile(), displayName);
        if (!file(documentId).renameTo(to)) {
            throw new FileNotFoundException("not renamed: " + to);
        }
        return id(to);
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        // This is a prefix test on ids, so a document also counts as its own child.
        return documentId.startsWith(parentId);
    }
}
