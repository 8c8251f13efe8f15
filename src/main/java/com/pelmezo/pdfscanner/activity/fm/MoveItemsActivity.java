/*
 * Lets the user browse to a destination folder and move the tree nodes handed over in the
 * launching intent into it. onCreate rebuilds the shown folder by walking the "node_path" folder
 * ids down from the application's root node, then one step further to "node_id". It also looks up
 * the source node from "from_id". The move action first attaches every moving folder or scan to
 * the shown node, then detaches each from the source node's lists. The move, cancel and no-extras
 * exits all report RESULT_OK and remove the task.
 */
package com.pelmezo.pdfscanner.activity.fm;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;

import app.database.DatabaseSchema;
import app.fm.adapter.MoveFolderAdapter;
import app.folder.DocumentNameComparator;
import app.folder.FileTreeNode;
import app.folder.Folder;
import app.folder.Scan;

import java.util.ArrayList;
import java.util.Collections;

public class MoveItemsActivity extends AppCompatActivity implements MoveFolderAdapter.MoveFolderListener {

	/**
	 * Lets onStart skip the app-lock check on the first start, so only a later return to this
	 * screen can open AppLockActivity.
	 */
	public boolean isFirstStart = true;

	public RecyclerView recyclerView;
	public MoveFolderAdapter adapter;
	public FileTreeNode currentNode;
	/**
	 * Folder ids from the root down to the parent of the "node_id" folder; when empty, the root is
	 * shown and the up arrow is hidden.
	 */
	public ArrayList<Integer> nodePath;
	public ArrayList<FileTreeNode> movingNodes;
	/**
	 * Node the moving items currently sit in; its lists are the ones pruned after the move.
	 */
	public FileTreeNode fromNode;

	/**
	 * Names the new folder from the typed text, or from the field's hint when the text is blank,
	 * creates it under the shown folder and refreshes the list.
	 */
	public void createFolder(EditText etFolderName, DialogInterface dialog, int which) {
		String newFolderName = etFolderName.getText().toString();
		if (newFolderName.isEmpty()) {
			newFolderName = etFolderName.getHint().toString();
		}
		Folder newFolder = new Folder(newFolderName, currentNode.folder);
		ScanApp app = (ScanApp) getApplication();
		currentNode.addFolder(app, newFolder);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_items);

		ScanApp app = (ScanApp) getApplication();

		Bundle extras = getIntent().getExtras();

		// Loads the database and root tree when the application has not yet done so, so the path
		// walk below has a root to start from.
		if (app.databaseHelper == null) {
			app.initDatabase();
		}

		if (app.rootNode == null) {
			app.loadRootNode();
		}

		// currentNode is always null on a new instance, so in practice this checks only for
		// extras; without them the else branch closes the screen.
		if (currentNode == null && extras != null) {
			if (extras.containsKey("node_path")) {
				nodePath = extras.getIntegerArrayList("node_path");
			} else {
				nodePath = new ArrayList<>();
			}

			if (extras.containsKey("node_id")) {
				Integer nodeId = extras.getInt("node_id");
				FileTreeNode currentNode = app.rootNode;

				// Descends one level per path id by taking the first child folder with that id; an
				// id with no match leaves the node where it is. Example: path [3, 7] goes root,
				// folder 3, folder 7, then "node_id" is looked for among folder 7's children.
				if (nodePath.size() > 0) {
					for (int i = 0; i < nodePath.size(); i++) {
						for (int k = 0; k < currentNode.getChildren(app).size(); k++) {
							FileTreeNode nodePathChild = currentNode.getChildren(app).get(k);
							if (nodePathChild.getItemId().equals(nodePath.get(i))&& nodePathChild.isFolder()) {
								currentNode = nodePathChild;
								break;
							}
						}
					}
					this.currentNode = currentNode;

					// If no child folder has the "node_id" id, the folder reached by the path
					// stays current.
					for (int i = 0; i < currentNode.getChildCount(); i++) {
						FileTreeNode nodeChild = currentNode.getChildren(app).get(i);
						if (nodeChild.getItemId().equals(nodeId) && nodeChild.isFolder()) {
							this.currentNode = nodeChild;
							break;
						}
					}
				} else {
					// With an empty path the root is shown even when "node_id" is present.
					this.currentNode = app.rootNode;
				}
			} else {
				this.currentNode = app.rootNode;
			}

			if (extras.containsKey("moving")) {
				movingNodes = extras.getParcelableArrayList("moving");
			} else {
				onBackPressed();
			}

			if (extras.containsKey("from_id")) {
				Integer fromId = extras.getInt("from_id");
				// gasire nod sursa pentru a stii unde are loc mutarea
				fromNode = app.rootNode
						.findNode(app, fromId, true, true, false);
				// Falls back to the root when no node with that id is found.
				if (fromNode == null) {
					fromNode = app.rootNode;
				}
			} else {
				onBackPressed();
			}

			Button btnCancel = findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(v -> {
				setResult(RESULT_OK);
				finishAndRemoveTask();
			});

			Toolbar toolbar = findViewById(R.id.toolbar);
			toolbar.setTitleTextColor(Color.WHITE);
			// setam titlul folder-ului curent
			toolbar.setTitle(currentNode.folder.name);
			setSupportActionBar(toolbar);

			if (getSupportActionBar() != null) {
				// The up arrow appears only below the root, that is when nodePath has entries.
				if (nodePath.size() > 0) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setDisplayShowHomeEnabled(true);
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
				} else {
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setDisplayShowHomeEnabled(false);
				}
			}

			initList();
		} else {
			setResult(RESULT_OK);
			finishAndRemoveTask();
			return;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ScanApp app = (ScanApp) getApplication();
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menuItem: {
				// Choosing the folder the items came from changes nothing and just closes.
				if (!fromNode.getItemId().equals(currentNode.getItemId())) {
					ArrayList<FileTreeNode> moving = movingNodes;
					FileTreeNode toNode = currentNode;

					if(fromNode.isDocument() || toNode.isDocument()) {
						setResult(RESULT_OK);
						finishAndRemoveTask();
						return true;
					}

					// move in corresponding folders
					for (int i = 0; i < moving.size(); i++) {
						// First pass attaches every item to the target; the source lists are
						// pruned only in the second pass below.
						if (moving.get(i).isFolder()) {
							Folder subFolder = moving.get(i).folder;
							if (!subFolder.primaryKey.equals(DatabaseSchema.rootFolderId)) {
								if (toNode.folder.primaryKey >= 0) {
									// setam parent pentru subfolder
									// doar daca e adaugat in alt folder in
									// afara de Root
									subFolder.parentFolderId = toNode.folder.primaryKey;
								}
								toNode.addFolder(app, subFolder);
							}
						} else {
							// A document node carries its scan as the first entry of documents;
							// the scan is pointed at the target, saved, appended to the target
							// folder's pages and given a new child node, and the children are
							// re-sorted by name.
							Scan scan = moving.get(i).documents.get(0);
							scan.folderId = toNode.folder.primaryKey;

							if (!toNode.isDocument()) {
								scan.save(app, false);
								Folder toFolder = toNode.folder;
								scan.folderId = toFolder.primaryKey;
								toFolder.pages.add(scan);
								Collections.sort(toFolder.subFolders, new DocumentNameComparator(toFolder));
								toNode.documents = toNode.folder.pages;
								toNode.children.add(new FileTreeNode(scan, toNode.folder));
								Collections.sort(toNode.children, FileTreeNode::compareNodesByName);
							}
						}
					}

					// remove from old folders
					for (int i = 0; i < moving.size(); i++) {
						// A scan is removed from fromNode.folder.pages at the index where its id
						// sits in fromNode.documents, so both lists must keep the same order; then
						// its matching child node goes, and only the first match is removed.
						FileTreeNode node = moving.get(i);
						if (node.isDocument()) {
							// remove from folder
							for (int k = 0; k < fromNode.documents.size(); k++) {
								if (fromNode.documents.get(k).id
										.equals(node.getItemId())) {
									Scan movingPage = fromNode.folder.pages.remove(k);
									fromNode.documents = fromNode.folder.pages;

									// remove from children
									for (int i2 = 0; i2 < fromNode.getChildCount(); i2++) {
										if (fromNode.children.get(i2).isDocument() && fromNode.children.get(i2)
												.getItemId()
												.equals(movingPage.id)) {
											fromNode.children
													.remove(i2);
											break;
										}
									}

									break;
								}
							}
						} else {
							// nu se poate muta radacina
							if (node.getItemId().equals(DatabaseSchema.rootFolderId)) {
								continue;
							}
							// Folders are removed the same way: the index found in
							// fromNode.folders is removed from fromNode.folder.subFolders, then
							// the matching folder child node.
							for (int k = 0; k < fromNode.getFolderCount(); k++) {
								if (fromNode.folders.get(k).primaryKey.equals(node.getItemId())) {
									Folder movingFolder = fromNode.folder.subFolders.remove(k);
									fromNode.folders = fromNode.folder.subFolders;

									// remove from children
									for (int i2 = 0; i2 < fromNode.getChildCount(); i2++) {
										if (fromNode.children.get(i2).isFolder() && fromNode.children.get(i2)
												.getItemId()
												.equals(movingFolder.primaryKey)) {
											fromNode.children.remove(i2);
											break;
										}
									}

									break;
								}
							}
						}
					}

					setResult(RESULT_OK);
					finishAndRemoveTask();
					return true;
				} else {
					setResult(RESULT_OK);
					finishAndRemoveTask();
					return true;
				}
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		// Refreshes the existing list on return so folders added meanwhile show up; otherwise
		// builds it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			initList();
		}
		super.onResume();
	}

	/**
	 * Initializeaza lista pentru Adapter.
	 */
	public final void initList() {
		// Creates the adapter and binds the RecyclerView only once each, so the calls from
		// onCreate and onResume do not rebuild them.
		if (adapter == null)
			adapter = new MoveFolderAdapter((ScanApp) getApplication(), currentNode, movingNodes,this);

		if (recyclerView == null) {
			recyclerView = findViewById(R.id.recyclerView_fm_move_folders);
			recyclerView.setHasFixedSize(false);

			LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
			recyclerView.setLayoutManager(llm);

			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// RESULT_OK for request code 160 closes this screen as well.
			case 160:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finishAndRemoveTask();
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_general_text, menu);

		MenuItem item = menu.findItem(R.id.menuItem);
		// The generic text item becomes the move action handled in onOptionsItemSelected.
		item.setTitle(R.string.general_move);

		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (isFirstStart) {
			isFirstStart = false;
		} else {
			ScanApp app = (ScanApp) getApplication();
			// On each later start, opens the lock screen when app lock is enabled and the
			// application marks a lock as required.
			if (app.isAppLockEnabled() && app.lockRequired) {
				Intent i = new Intent(this, AppLockActivity.class);
				i.putExtra(Intent.EXTRA_KEY_EVENT, 0);
				i.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
				startActivity(i);
			}
		}
	}
}
