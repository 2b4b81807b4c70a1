/*
 * Lists the saved places, each as its name above its position, read from a new MyInfosManager.
 * Tapping a row opens MyInfoEditActivity with that place and its index. The add button opens the
 * main activity with the sight action. The list is rebuilt in onResume, so changes made in those
 * screens show on return.
 */
package it.brinotor.infos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.brinotor.CommonBase;
import it.brinotor.MainActivity;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.resources.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved places: a place opens its editor; "add" opens the map's place sight
 * (it.brinotor.myinfo.SIGTH_ACTION), where the user picks and saves a new one.
 */
public class InfoActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos);
		list = (ListView) findViewById(R.id.info_list);
		// With no places saved, this view shows in place of the empty list.
		list.setEmptyView(findViewById(R.id.info_empty));
		list.setOnItemClickListener(this);
		findViewById(R.id.info_add).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new manager is made on every resume, so the rows come from the current store.
		MyInfosManager manager = new MyInfosManager(this);
		List<String> names = new ArrayList<String>();
		// Rows are added in index order from 0, so a row's list position is also its index in the
		// manager.
		for (int i = 0; i < manager.getLocationSize(); i++)
			names.add(manager.getLocation(i).name + "\n" + manager.getLocation(i).position);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The index goes along as "location" so the editor can tell which place it edits; no
		// result is handled here, and the next onResume refreshes the list.
		startActivityForResult(new Intent(this, MyInfoEditActivity.class)
				.putExtra("descriptor", new MyInfosManager(this).getLocation(position)).putExtra("location", position), CommonBase.MYINFO);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, MainActivity.class).setAction("it.brinotor.myinfo.SIGTH_ACTION"));
	}
}
