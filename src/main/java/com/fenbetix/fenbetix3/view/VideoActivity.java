/*
 * Lists local videos as a three-column grid of thumbnails, plays one on tap, and has an edit mode
 * for selecting and deleting videos. onCreate sets up the views and starts F_Init on a new thread.
 * F_Init fetches URIs from MyApp, extracts a thumbnail per video, swaps in a new nodes list and
 * posts the "GetAllPhotoOK" event, whose subscriber builds the grid adapter over that same list.
 * Each node's nSelectType holds its state: 0 normal, 1 offered for selection, 2 selected. The
 * screen is in edit mode whenever any node is non-zero.
 */
package com.fenbetix.fenbetix3.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbetix.fenbetix3.MyApp;
import com.fenbetix.fenbetix3.R;
import com.fenbetix.fenbetix3.VideoPlayActivity;
import com.fenbetix.fenbetix3.util.MyNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class VideoActivity extends Activity {
	private boolean itme = false;
	private GridView P_gridView;
	private MyAdapter myAdapter;
	/**
	 * Shorter screen side in pixels, handed to the adapter to size tiles.
	 */
	int sw;
	/**
	 * Replaced as a whole by the loader thread; volatile so the UI thread sees the new list.
	 */
	private volatile List<MyNode> nodes = new ArrayList<>();
	ProgressBar prgBar;
	private List<Uri> mList;
	private Button btn_back;
	private TextView btn_delete;
	private TextView btn_title;
	private ArrayList<String> photoList = new ArrayList<>();
	/**
	 * Held while selected nodes are removed from nodes after a delete.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_video);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setNavigationBarColor(Color.parseColor("#000000"));
		Window window = this.getWindow();
		// Clearing translucent status and drawing system bar backgrounds is what lets the status
		// bar colour below take effect.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.parseColor("#000000"));

		WindowManager wm = getWindowManager();
		int screenW = wm.getDefaultDisplay().getWidth();
		int screenH = wm.getDefaultDisplay().getHeight();
		// For example, 1080x1920 gives 1080 in either orientation, so tile sizes don't change on
		// rotation.
		sw = screenW < screenH ? screenW : screenH;

        P_gridView = findViewById(R.id.grid_video);
		P_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// In edit mode a tap toggles the node between 1 and 2; in normal mode (0) it opens
				// the player with the node's path.
				MyNode curNode = nodes.get(position);
				if (curNode.nSelectType == 1) {
					curNode.nSelectType = 2;
					myAdapter.notifyDataSetChanged();
				} else if (curNode.nSelectType == 2) {
					curNode.nSelectType = 1;
					myAdapter.notifyDataSetChanged();
				} else {

					Intent intent = new Intent(VideoActivity.this,VideoPlayActivity.class);
					intent.putExtra("videoPath",curNode.sPath);
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			}

		});
		initView();
		// Thumbnail extraction is slow, so loading runs off the UI thread and reports back through
		// EventBus.
		new Thread(this::F_Init).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate, so the bus stops delivering events to a destroyed
		// activity.
		EventBus.getDefault().unregister(this);
	}

	void initView(){
		prgBar = findViewById(R.id.progressBar2);
		btn_title = findViewById(R.id.btn_title);
		btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(v -> {
			MyApp.PlayBtnVoice();
			VideoActivity.this.onBackPressed();
		});
		btn_delete = findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(v -> {
			MyApp.PlayBtnVoice();
			// There is nothing to edit until the list has loaded.
			if (myAdapter == null)
				return;
			// Leaving edit mode: the header is reset before the selection count is acted on, so
			// both the dialog and the plain exit start from the normal header.
			if (isEditmode()) {
				int deleteNum = 0;
				for (MyNode node : nodes) {
					if (node.nSelectType == 2) {
						deleteNum++;
					}
				}
				btn_delete.setText(R.string.edit);
				btn_delete.setTextColor(Color.BLACK);
				btn_title.setVisibility(View.VISIBLE);
				myAdapter.notifyDataSetChanged();
				// The dialog opens only if at least one tile is selected. Otherwise edit mode ends.
				if (deleteNum > 0)
					showDeleteDialog();
				else
					ExitEditmode();
			} else {
				// Entering edit mode marks every node as selectable but unselected, and turns the
				// button into a blue delete button.
				for (MyNode node : nodes) {
					node.nSelectType = 1;
				}
				btn_delete.setText(R.string.detele);
				btn_delete.setTextColor(Color.BLUE);
				btn_title.setVisibility(View.INVISIBLE);
				myAdapter.notifyDataSetChanged();
			}
		});
		P_gridView.setNumColumns(3);
		P_gridView.setHorizontalSpacing(10);
	}
	/**
	 * Only clears node states and redraws; callers reset the header button and title themselves.
	 */
	private void ExitEditmode() {
		for (MyNode node : nodes) {
			node.nSelectType = 0;
		}
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Edit mode is not stored but derived from the nodes; an empty list gives false.
	 */
	private boolean isEditmode(){
		boolean result = false;
		for (MyNode node : nodes) {
			if (node.nSelectType != 0) {
				result=true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * The dialog is shown before its views are looked up, because its layout is set in onCreate;
	 * dimAmount 0 removes the background dimming.
	 */
	private void showDeleteDialog(){
		 CustomDialog cd=new CustomDialog(this, R.style.customDialog, R.layout.delete_dialog_layout);
		 cd.show();
		 Window window = cd.getWindow();
		 WindowManager.LayoutParams params = window.getAttributes();
		 params.dimAmount = 0;
		 window.setAttributes(params);
		 TextView Cancel=cd.findViewById(R.id.cancel);
		 // Cancelling drops every selection, which also ends edit mode.
		 Cancel.setOnClickListener(v -> {
			 cd.dismiss();
			for (MyNode node : nodes) {
				if (node.nSelectType != 0) {
	                  node.nSelectType = 0;
				}
			}
			myAdapter.notifyDataSetChanged();
		});
		TextView Delete=cd.findViewById(R.id.delete);
		// First pass deletes each selected video and its cached thumbnail, for example
		// ".../clip.mp4" maps to "<cacheDir>/clip.mp4.thb.png". Exceptions are swallowed per file,
		// so one failure doesn't stop the rest.
		Delete.setOnClickListener(v -> {
		   cd.dismiss();
			for (MyNode node : nodes) {
				if (node.nSelectType == 2) {
					String path = node.sPath;
					String name = getFileName(path);
					String fileName = this.getCacheDir() + "/" + name + ".thb.png";
					try{
						MyApp.DeleteImage(path);
						File file = new File(fileName);
					    if(file.exists()){
					    	file.delete();
					    }
					} catch (Exception e) {
					}
				}
			}

			// Removing in place also shrinks the adapter's list, which is this same object, and
			// the grid redraws in ExitEditmode.
			lock.lock();
			try {
				Iterator<MyNode> iterator = nodes.iterator();
				while (iterator.hasNext()) {
					MyNode myNode = iterator.next();
					if (myNode.nSelectType == 2) {
						iterator.remove();
					}
				}
			} finally {
				lock.unlock();
			}

			ExitEditmode();
		});
	}

	/**
	 * Returns the text after the last '/', extension included; the dot is only checked for
	 * presence, and null comes back when either character is missing. Example: "/sdcard/a.mp4"
	 * gives "a.mp4".
	 */
	private String getFileName(String filePath) {
		int start = filePath.lastIndexOf("/");
		int end = filePath.lastIndexOf(".");
		if (start != -1 && end != -1) {
			return filePath.substring(start + 1);
		} else {
			return null;
		}
	}

	private void F_GetAllVideoLocal() {
		mList = MyApp.F_GetAllLocalFiles(false);
		// newest first
		Collections.sort(mList, (o1, o2) -> {
			return o2.compareTo(o1);
		});
	}

	/**
	 * Grabs the frame at 1 microsecond and centre-crops it to 100x100. On a runtime error it
	 * returns null, which the adapter replaces with the launcher icon.
	 */
	private Bitmap getVideoThumbnail(Uri videoUri) {
		Bitmap b = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(this, videoUri);
			b = retriever.getFrameAtTime(1);
			b = ThumbnailUtils.extractThumbnail(b, 100, 100);
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Frees the retriever's native resources whether or not extraction worked.
				retriever.release();
			} catch (RuntimeException | IOException ex) {
				ex.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Runs on the worker thread started in onCreate.
	 */
	private void F_Init() {
		F_GetAllVideoLocal();
		if(nodes!=null){
			// Clears the current list in place, which on a first run is the initial empty list.
			nodes.clear();
		}
		// Filled aside and then set in one step, as the UI thread reads nodes on taps and Back.
		List<MyNode> loaded = new ArrayList<>();
		if(mList!=null) {
			for (Uri uri : mList) {
				Bitmap bmp = getVideoThumbnail(uri);
				MyNode node = new MyNode(0);
				node.bitmap = bmp;
				node.sPath = uri.toString();
				loaded.add(node);
				// Keeps the string form of each loaded URI.
				photoList.add(node.sPath);
			}
		}
		nodes = loaded;
		// The payload is empty; only the tag selects the subscriber.
		EventBus.getDefault().post("","GetAllPhotoOK");

	}

	@Subscriber(tag = "GetAllPhotoOK")
	private void GetAllPhotoOK(String s){
		prgBar.setVisibility(View.INVISIBLE);
		// The adapter keeps a reference to nodes rather than a copy, so in-place removals show
		// after a notify.
		myAdapter = new MyAdapter(this, R.layout.grid_item_layout, nodes, sw);
		P_gridView.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Before loading finishes nodes is empty, so this is false and the still-null adapter is
		// not touched. In edit mode, Back leaves edit mode instead of closing the screen.
		if (isEditmode()) {
			btn_delete.setText(R.string.edit);
			btn_delete.setTextColor(Color.BLACK);
			btn_title.setVisibility(View.VISIBLE);
			myAdapter.notifyDataSetChanged();
			ExitEditmode();
		} else {
			super.onBackPressed();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Grid adapter over a shared MyNode list; screenW is the shorter screen side.
	 */
	class MyAdapter extends BaseAdapter{
		private final Context context;
		private final List<MyNode> mfilelist;
		private final LayoutInflater mInflater;
		private final int viewResourceId;
		private final int screenW;

		MyAdapter(Context c, int viewResourceId, List<MyNode> fileList,int w) {
			super();
			context = c;
			this.viewResourceId = viewResourceId;
			mfilelist = fileList;
			mInflater = LayoutInflater.from(context);
			screenW = w;
			init();
		}
		public void init(){
		}

		public class  MyViewHolder{
			ProgressBar progressBar;
			ImageView icon;
			TextView tv_item;
			TextView caption;
			ImageView iv_delete;
			ImageView video_bg;
			String sUrl;
		}
		@Override
		public int getCount() {
			return mfilelist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; the click handler reads nodes by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyNode node = mfilelist.get(position);
			MyViewHolder holder;
			// Each new tile is inflated once and its views are cached in the tag, so recycled
			// tiles skip the lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(viewResourceId, null);
				holder = new MyViewHolder();
				holder.progressBar = convertView.findViewById(R.id.Grid_progressBar1);
				holder.progressBar.setProgress(0);
				holder.progressBar.setMax(1000);
				holder.icon = convertView.findViewById(R.id.Grid_imageView1);
				holder.video_bg=convertView.findViewById(R.id.video_bg);
				holder.iv_delete = convertView.findViewById(R.id.iv_delete);
				holder.tv_item = convertView.findViewById(R.id.tv_item);
				holder.caption = convertView.findViewById(R.id.Grid_textView1);
				holder.sUrl = "";
				convertView.setTag(holder);
			}  else {
				holder = (MyViewHolder) convertView.getTag();
			}
			// Every field is set on each call, because a recycled tile still shows its previous
			// node's state.
			holder.video_bg.setVisibility(View.VISIBLE);
			if (node != null) {
				// fall back to the launcher icon when no thumbnail could be extracted
				if(node.bitmap!=null) {
					holder.icon.setImageBitmap(node.bitmap);
				}else {
					Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
					holder.icon.setImageBitmap(bitmap);
				}

				// Badge per state: 1 shows the unselected icon, 2 the selected icon, and 0 hides
				// it.
				if (node.nSelectType == 1) {
					holder.iv_delete.setVisibility(View.VISIBLE);
					holder.iv_delete
							.setBackgroundResource(R.mipmap.file_noselect);
				} else if (node.nSelectType == 2) {
					holder.iv_delete.setVisibility(View.VISIBLE);
					holder.iv_delete
							.setBackgroundResource(R.mipmap.file_select_selected);
				} else {
					holder.iv_delete.setVisibility(View.INVISIBLE);
				}
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.caption.setVisibility(View.INVISIBLE);
				
			} else {
				runOnUiThread(() -> {
				});
			}
			ViewGroup.LayoutParams para = holder.icon.getLayoutParams();
			// Integer maths: with screenW 1080, width is 1070/3 = 356 and height 1070/2 = 535
			// pixels.
			para.width = (screenW -10)/3;
			para.height = (screenW -10) / 2;
			holder.icon.setLayoutParams(para);
			return convertView;
		}
	}
}
