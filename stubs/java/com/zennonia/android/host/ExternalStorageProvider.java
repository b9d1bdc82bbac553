/*
 * Answers document requests from plain files. Each child id is the parent id plus the name, joined
 * with a slash unless the parent is the root id that ends in a colon.
 */
package com.zennonia.android.host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for Android's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks: the document trees that the
 * folder picker hands the app. Documents are files of this machine in the shared-storage folder
 * of MediaStoreProvider, with ids "primary:" + their path below it, as on a phone.
 */
public final class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary";
    private static final String[] ROOT_COLUMNS = { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
        Root.COLUMN_TITLE, Root.COLUMN_FLAGS };
    private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? ROOT_COLUMNS : projection);
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT + ":")
            .add(Root.COLUMN_TITLE, "Internal storage").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection == null ? DOCUMENT_COLUMNS : projection);
        addRow(cursor, documentId, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection == null ? DOCUMENT_COLUMNS : projection);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) addRow(cursor, childId(parentDocumentId, child.getName()), child);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        File file = file(documentId);
        if (file.isDirectory()) throw new FileNotFoundException("A folder cannot be opened.");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = file(parentDocumentId);
        if (!parent.isDirectory() || displayName.contains("/")) throw new FileNotFoundException("No folder " + parentDocumentId);
        File file = MediaStoreProvider.unusedFile(parent, displayName);
        try {
            boolean created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!created) throw new FileNotFoundException("Could not create " + displayName);
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
        return childId(parentDocumentId, file.getName());
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.delete()) throw new FileNotFoundException("Could not delete " + documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(childId(parentDocumentId, "")) && !documentId.contains("..");
    }

    private File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT + ":") || documentId.contains("..")) {
            throw new FileNotFoundException("No document " + documentId);
        }
        File file = new File(MediaStoreProvider.sharedStorage(getContext()), documentId.substring(ROOT.length() + 1));
        if (!file.exists()) throw new FileNotFoundException("No document " + documentId);
        return file;
    }

    private static String childId(String parentDocumentId, String name) {
        return parentDocumentId.endsWith(":") ? parentDocumentId + name : parentDocumentId + "/" + name;
    }

    /**
     * Every file is given application/octet-stream, unlike Android's provider, which takes a
     * file's MIME type from its extension.
     */
    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
            .add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
    }
}
