/*
 * Tree node for a folder view that stands either for a Folder (nodeType 0) or for one Scan
 * (nodeType 1). A folder node uses the Folder's own pages and subFolders lists when they exist and
 * builds its child nodes lazily in getChildren, sorted by lowercase name. addFolder, rename and
 * removeChild persist changes through the ScanApp and also update both the Folder's lists and the
 * cached children. findNode looks up a folder or document by id, either among direct children or
 * breadth-first through all descendants. writeToParcel and the Parcel constructor must handle the
 * fields in the same order.
 */
package app.folder;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelmezo.pdfscanner.ScanApp;

import app.database.DatabaseSchema;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Node in a TreeView that represents either a Document or a Folder.
 *
 */
public class FileTreeNode implements Parcelable {

    /**
     * For a folder node, this is the same list object as folder.pages when that was non-null. For
     * a document node, it is a one-element list holding its scan.
     */
    public ArrayList<Scan> documents;
    /**
     * Same list object as folder.subFolders for a folder node when that was non-null; always empty
     * for a document node.
     */
    public ArrayList<Folder> folders;
    /**
     * For a document node, this is the folder the scan is shown under, not a folder of its own.
     */
    public Folder folder;
    /**
     * Cached child nodes. getChildren reuses them only while their count equals folders plus
     * documents.
     */
    public ArrayList<FileTreeNode> children;
    public byte nodeType; // 0 - folder, 1 - document

    /**
     * If the Folder's pages or subFolders are null, the node gets fresh empty lists that are not
     * linked back to the Folder. Children start empty and are built by getChildren.
     */
    public FileTreeNode(Folder folder) {
        this.folder = folder;
        nodeType = 0;

        this.documents = this.folder.pages;
        if (this.documents == null) {
            this.documents = new ArrayList<>();
        }

        this.folders = this.folder.subFolders;
        if (this.folders == null) {
            this.folders = new ArrayList<>();
        }

        this.children = new ArrayList<>();
    }

    public FileTreeNode(Scan scan, Folder folder) {
        this.documents = new ArrayList<>();
        nodeType = 1;
        documents.add(scan);
        folders = new ArrayList<>();
        this.folder = folder;
        children = new ArrayList<>();
    }

    /**
     * Document node placed under the app root node's folder. The root node must already exist when
     * this runs.
     */
    public FileTreeNode(Scan scan, ScanApp app) {
        this.documents = new ArrayList<>();
        nodeType = 1;
        documents.add(scan);
        folders = new ArrayList<>();
        this.folder = app.rootNode.folder;
        children = new ArrayList<>();
    }

    /**
     * Reads in exactly the order writeToParcel writes: documents, folders, folder, nodeType,
     * children.
     */
    public FileTreeNode(Parcel in) {
        documents = in.createTypedArrayList(Scan.CREATOR);
        folders = in.createTypedArrayList(Folder.CREATOR);
        folder = in.readParcelable(Folder.class.getClassLoader());
        nodeType = in.readByte();
        children = in.createTypedArrayList(FileTreeNode.CREATOR);
    }

    public static final Creator<FileTreeNode> CREATOR = new Creator<FileTreeNode>() {
        @Override
        public FileTreeNode createFromParcel(Parcel in) {
            return new FileTreeNode(in);
        }

        @Override
        public FileTreeNode[] newArray(int size) {
            return new FileTreeNode[size];
        }
    };

    /**
     * Does nothing on a document node. The parent id is set before save, so the stored record
     * points at this folder. The Folder's list is sorted case-sensitively, but the node children
     * are sorted by lowercase name.
     */
    public void addFolder(ScanApp app, Folder folder) {

        if (isDocument())
            return;

        folder.parentFolderId = this.folder.primaryKey;
        this.folder.subFolders.add(folder);
        Collections.sort(this.folder.subFolders, new FolderNameComparator(this.folder));
        // Re-pointing keeps getFolderCount in step with the Folder's list, so the count check in
        // getChildren still matches after the new child is added.
        this.folders = this.folder.subFolders;
        folder.save(app, false, false);

        // Children are loaded before the node is attached, so the new subtree is complete from the
        // start.
        FileTreeNode node = new FileTreeNode(folder);
        node.getChildren(app);
        this.children.add(node);
        Collections.sort(this.children, (data1, data2) ->
        data1.getName().toLowerCase().compareTo(data2.getName().toLowerCase()));
    }

    /**
     * A document node with an empty list yields "", which sorts before every other name.
     */
    public String getName() {
        if (isFolder()) {
            return folder.name;
        }
        else {
            if (documents.size() > 0) {
                return documents.get(0).name;
            }
            else {
                return "";
            }
        }
    }

    /**
     * Returns -1 for a document node with no scan. Folder keys and scan ids come from different
     * fields, so findNode checks the node type as well as this value.
     */
    public Integer getItemId() {
        if (isFolder()) {
            return folder.primaryKey;
        }
        else {
            if (documents.size() > 0) {
                return documents.get(0).id;
            }
            else {
                return -1;
            }
        }
    }

    public Integer getFolderCount() {
        return this.folders.size();
    }

    public Integer getChildCount() {
        return this.children.size();
    }

    /**
     * Example: a folder with 2 scans and 1 subfolder, and 3 cached children, gets the cache back
     * as it is. Once a scan is added to its pages, 3 no longer equals 4, so all child nodes are
     * rebuilt. Only counts are compared, so a change that keeps the counts reuses the old nodes.
     */
    public ArrayList<FileTreeNode> getChildren(ScanApp app) {

        // Guards against a null list, such as one read back from a Parcel.
        if (this.children == null) {
            this.children = new ArrayList<>();
        }

        if (this.children.size() == (getFolderCount() + this.documents.size())) {
            return this.children;
        }

        // a document node gets a fresh list that is not cached
        if (isDocument()) {
            // Reached every time for a document node, because its 0 cached children never equal
            // its 1 document. The result is a node for the same scan, placed under the root
            // folder.
            ArrayList<FileTreeNode> documentChildren = new ArrayList<>();
            documentChildren.add(new FileTreeNode(this.documents.get(0), app));
            return documentChildren;
        }

        ArrayList<FileTreeNode> newChildren = new ArrayList<>();

        for (int i = 0; i < this.documents.size(); i++) {
            newChildren.add(new FileTreeNode(this.documents.get(i), this.folder));
        }

        for (int i = 0; i < this.folders.size(); i++) {
            FileTreeNode node = new FileTreeNode(this.folders.get(i));

            // Recursion builds the whole subtree eagerly, down to every nested folder.
            node.getChildren(app);

            newChildren.add(node);
        }

        // Documents and folders are mixed in one order by lowercase name, so "apple" comes before
        // "Banana". toLowerCase uses the default locale.
        Collections.sort(newChildren, (data1, data2) ->
                data1.getName().toLowerCase().compareTo(data2.getName().toLowerCase()));

        // The new list replaces the cache. The old child nodes are dropped.
        this.children = newChildren;

        return this.children;
    }

    /**
     * pos indexes the sorted children, and the caller's nodeType picks which list is searched for
     * that child's id. An empty name keeps the old name, but the item is still saved. Child nodes
     * hold the same Scan or Folder objects, so the new name shows through getName. The re-sort may
     * therefore move the item to a different position.
     */
    public void rename(ScanApp app, String name, int pos, byte nodeType) {

        Integer id = this.children.get(pos).getItemId();

        if (nodeType == 1) {

            for (int i = 0; i < this.documents.size(); i++) {
                if (this.documents.get(i).id.equals(id)) {
                    Scan scan = this.documents.get(i);
                    if (!name.isEmpty()) {
                        scan.name = name;
                    }
                    scan.save(app,false);
                    break;
                }
            }
        }

        if (nodeType == 0) {
            for (int i = 0; i < this.folders.size(); i++) {
                if (this.folders.get(i).primaryKey.equals(id)) {
                    Folder folder = this.folders.get(i);
                    if (!name.isEmpty()) {
                        folder.name = name;
                    }
                    folder.save(app,false, false);
                    break;
                }
            }
        }

        Collections.sort(this.children, (data1, data2) ->
                data1.getName().toLowerCase().compareTo(data2.getName().toLowerCase()));
    }

    /**
     * Returns null for a document node or for an index past the end. A negative index throws from
     * ArrayList.remove. After success the children count and the list counts each drop by one, so
     * the getChildren cache stays valid.
     */
    public FileTreeNode removeChild(ScanApp app, int i) {

        if (isDocument())
            return null;

        if (i >= this.children.size())
            return null;

        FileTreeNode child = this.children.remove(i);

        if (child.isDocument()) {
            // delete the removed document
            child.documents.get(0).delete(app);

            // update folder documents
            for (int j = 0; j < this.documents.size(); j++) {
                // this.documents is often the Folder's pages list itself, so this removal updates
                // the Folder too.
                if (this.documents.get(j).id.equals(child.documents.get(0).id)) {
                    this.documents.remove(j);
                    break;
                }
            }
        }
        else {
            // update stored object
            for (int j = 0; j < this.folder.subFolders.size(); j++) {
                if (this.folder.subFolders.get(j).primaryKey.equals(child.folder.primaryKey)) {
                    if (j < this.folder.subFolders.size()) {
                        Folder removed = this.folder.subFolders.remove(j);
                        // the root folder is never deleted
                        if (!removed.primaryKey.equals(DatabaseSchema.rootFolderId)) {
                            // The folder record is deleted, and its in-memory lists are cleared
                            // and nulled. A root folder is only taken out of the list.
                            app.databaseHelper.deleteFolder(removed.primaryKey);
                            removed.subFolders.clear();
                            removed.subFolders = null;
                            removed.pages.clear();
                            removed.pages = null;
                        }
                    }
                    // Keeps the folder count used by getChildren tied to the Folder's list.
                    this.folders = this.folder.subFolders;
                    break;
                }
            }
        }

        return child;
    }

    /**
     * Returns null when nothing matches. Folders are searched first, and documents only when no
     * folder was found and documents is true. A root id with folders true returns app.rootNode,
     * whichever node this is. The shallow search reads only the cached children, so it finds
     * nothing before getChildren has built them. The deep search calls getChildren and may build
     * subtrees.
     */
    public FileTreeNode findNode(ScanApp app, Integer id, boolean is_deep, boolean folders, boolean documents) {

        FileTreeNode node = null;
        FileTreeNode match = null;

        // the root folder id refers to the app's root node
        if (folders && id.equals(DatabaseSchema.rootFolderId)) {
            node = app.rootNode;
        }
        else if (!is_deep && folders) { // Find folder node

            for (int i = 0; i < getChildCount(); i++) {

                if (this.children.get(i).getItemId().equals(id)
                        && this.children.get(i).isFolder()) {

                    node = this.children.get(i);
                    break;
                }
            }
        }
        else if (is_deep && folders) { // Find folder node

            // breadth-first search through the descendants
            ArrayList<FileTreeNode> queue = new ArrayList<>(getChildren(app));

            while (queue.size() > 0) {

                // Taking from the front makes the queue first-in first-out, so a match nearer the
                // top is returned first. Only folder nodes are expanded.
                FileTreeNode temp = queue.remove(0);

                if (temp.getItemId().equals(id) && temp.isFolder()) { // Valid folder
                    node = temp;
                    break;
                }

                if (temp.isFolder()) {
                    queue.addAll(temp.getChildren(app));
                }
            }
        }

        // folder was not found, so try to find a document node
        if (documents && node == null) {

            if (!is_deep) {

                for (int i = 0; i < getChildCount(); i++) {

                    if (this.children.get(i).getItemId().equals(id)
                            && this.children.get(i).isDocument()) {

                        match = this.children.get(i);
                        break;
                    }
                }
            }
            else { // find document node through the descendants

                // breadth-first search through the descendants
                ArrayList<FileTreeNode> queue = new ArrayList<>(getChildren(app));

                while (queue.size() > 0) {

                    FileTreeNode temp = queue.remove(0);

                    if (temp.getItemId().equals(id) && temp.isDocument()) { // Valid document
                        match = temp;
                        break;
                    }

                    if (temp.isFolder()) {
                        queue.addAll(temp.getChildren(app));
                    }
                }
            }

            // Stays null when no document matched.
            node = match;
        }

        return node;
    }

    public Boolean isFolder() {
        return this.nodeType == 0;
    }

    public Boolean isDocument() {
        return this.nodeType == 1;
    }

    /**
     * Gives the same lowercase-name order as the sort lambdas in this class. compareNodesByName
     * below computes the identical result.
     */
    public static int compareNodesByLabel(FileTreeNode data1, FileTreeNode data2) {
        return data1.getName().toLowerCase().compareTo(data2.getName().toLowerCase());
    }

    public static int compareNodesByName(FileTreeNode node1, FileTreeNode node2) {
        return node1.getName().toLowerCase().compareTo(node2.getName().toLowerCase());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * children are written recursively, so the whole cached subtree goes into the parcel. The
     * folder is written with flags 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.documents);
        dest.writeTypedList(this.folders);
        dest.writeParcelable(this.folder, 0);
        dest.writeByte(this.nodeType);
        dest.writeTypedList(this.children);
    }
}
