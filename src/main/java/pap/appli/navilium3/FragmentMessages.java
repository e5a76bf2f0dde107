/*
 * Shows the user's received or sent messages in a grid, fetched from the server each time the
 * fragment appears. requestMessages stores the whole response in allMessages, reorders both boxes,
 * and points messages at the box chosen by the two toggle buttons. The adapter reads only
 * messages. A tap opens FragmentViewMessage, while a long press starts a selection mode: the
 * positions in selectedRows drive row colouring and the delete menu item. Deleting asks for
 * confirmation, sends the ids, then clears the selection and reloads.
 */
package pap.appli.navilium3;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentMessages extends MainFragmentBase {
	
	/**
	 * Box codes kept in selectedBox decide which array of allMessages is shown, whether unread
	 * rows are bold, and the message type handed to FragmentViewMessage.
	 */
	static final int BOX_RECEIVED = 0;
	static final int BOX_SENT = 1;
	
	int selectedBox = BOX_RECEIVED;
	boolean bSelectionMode = false;
	/**
	 * Adapter positions into messages, in selection order; they only hold while messages is
	 * unchanged, which is why switching box or reloading cancels selection first.
	 */
	ArrayList<Integer> selectedRows = new ArrayList<>();
	
	Button btn_received;
	Button btn_sent;
	GridView cont_messages;
	
	/**
	 * Whole server response, null until the first successful request; the box buttons check this
	 * before reading from it.
	 */
	JSONObject allMessages;
	JSONArray messages;
	
	MessagesAdapter messagesAdapter;
	
	MenuItem action_delete;
	
	
	@Override
	public void inflateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.messages, menu);
		// Kept so selection mode can show or hide the delete item; cancelSelectionMode uses it
		// without a null check, so the menu must be inflated before any selection is cancelled.
		action_delete = menu.findItem(R.id.action_delete);
		
		super.inflateOptionsMenu(menu, inflater);
	}
	
	@Override
	protected boolean menuItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_delete) {
			deleteSelectedMessages();
			return true;
		}
		
		return super.menuItemSelected(item);
	}
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_messages;
	}
	
	@Override
	public int getTitle() {
		return R.string.title_messages;
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		btn_received = layout.findViewById(R.id.btn_received);
		btn_sent = layout.findViewById(R.id.btn_sent);
		cont_messages = layout.findViewById(R.id.cont_messages);
		
		btn_received.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection is cancelled before switching because selectedRows holds positions in
				// the old array.
				cancelSelectionMode();
				
				selectedBox = BOX_RECEIVED;
				
				btn_received.setBackgroundResource(R.drawable.btn_normal);
				btn_sent.setBackgroundResource(R.drawable.btn_normal_white);
				
				// Before the first response there is nothing to show, but selectedBox has already
				// changed so the next response fills this box.
				if (allMessages == null) return;
				
				messages = allMessages.optJSONArray("received");
				messagesAdapter.notifyDataSetChanged();
			}
		});
		btn_sent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSelectionMode();
				
				selectedBox = BOX_SENT;
				
				btn_sent.setBackgroundResource(R.drawable.btn_normal);
				btn_received.setBackgroundResource(R.drawable.btn_normal_white);
				
				if (allMessages == null) return;
				
				messages = allMessages.optJSONArray("sent");
				messagesAdapter.notifyDataSetChanged();
			}
		});
		
		messagesAdapter = new MessagesAdapter();
		cont_messages.setAdapter(messagesAdapter);
		cont_messages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSelectedMessage(position);
			}
		});
		cont_messages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// A long press starts selection mode and, by returning true, consumes the press so
				// the click listener does not also open the message.
				if (!bSelectionMode) {
					bSelectionMode = true;
					selectedRows.clear();
					action_delete.setVisible(true);
				}
				
				onSelectedMessage(position);
				return true;
			}
		});
	}
	
	@Override
	public void onFragmentAppearing() {
		super.onFragmentAppearing();
		requestMessages();
	}
	
	void requestMessages() {
		
		
		requestServer("user/messages", null, new RequestManager.RequestCallback() {
			@Override
			public void onResponse(JSONObject result) {
				// The reply may arrive after the fragment was removed.
				if (!isAdded()) return;
				
				if (showError(result)) return;
				
				allMessages = result;
				// Both boxes are reordered with Utils.orderByDescDate and written back into
				// allMessages, so later box switches read the reordered arrays too.
				js.set(allMessages, "received", Utils.orderByDescDate(allMessages.optJSONArray("received")));
				js.set(allMessages, "sent", Utils.orderByDescDate(allMessages.optJSONArray("sent")));
				
				if (selectedBox == BOX_RECEIVED) {
					messages = allMessages.optJSONArray("received");
				}
				else if (selectedBox == BOX_SENT) {
					messages = allMessages.optJSONArray("sent");
				}
				
				messagesAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * The parameter is an Integer so selectedRows.remove picks remove(Object) and drops the value;
	 * with tag 3 and list [7, 3], an int would select remove(int) and fail on index 3.
	 */
	void onSelectedMessage(Integer tag) {
		
		if (bSelectionMode) { // select/unselect
			if (selectedRows.contains(tag)) { // unselect
				selectedRows.remove(tag);
				colorRow(tag, 0);
				
				// Unselecting the last row leaves selection mode, which also hides the delete
				// item.
				if (selectedRows.isEmpty())
					cancelSelectionMode();
			}
			else { // select
				selectedRows.add(tag);
				// Translucent ARGB highlight with alpha 0x40; colour 0 restores a transparent
				// background.
				colorRow(tag, 0x40FF8000);
			}
		}
		else { // open message
			FragmentViewMessage f = new FragmentViewMessage();
			f.passedMessage = messages.optJSONObject(tag);
			if (selectedBox == BOX_RECEIVED)
				f.passedType = FragmentViewMessage.MSG_RECEIVED;
			else if (selectedBox == BOX_SENT)
				f.passedType = FragmentViewMessage.MSG_SENT;
			main.pushFragment(f);
		}
	}
	
	/**
	 * Colours the row of an adapter position; a row off screen has no view.
	 */
	void colorRow(int position, int color) {
		// Only visible rows are children of the grid, so the position is shifted by the first
		// visible one: position 12 with first visible 10 gives child 2.
		View row = cont_messages.getChildAt(position - cont_messages.getFirstVisiblePosition());
		if (row != null) row.setBackgroundColor(color);
	}
	
	void cancelSelectionMode() {
		for (int i : selectedRows) {
			colorRow(i, 0);
		}
		bSelectionMode = false;
		action_delete.setVisible(false);
		selectedRows.clear();
	}
	
	void deleteSelectedMessages() {
		// Delete with nothing selected just resets selection mode.
		if (!bSelectionMode || selectedRows.isEmpty()) {
			cancelSelectionMode();
			return;
		}
		
		String msg = "Supprimer ce message?";
		if (selectedRows.size() > 1)
			msg = "Supprimer ces " + selectedRows.size() + " messages?";
		
		Utils.confirmDialog(getActivity(), msg, new Utils.ConfirmCallback() {
			@Override
			public void onConfirm() {
				StringBuilder ids = new StringBuilder();
				for (Integer i : selectedRows) {
					// Ids are joined with a trailing comma, so rows with ids 4 and 9 send "4,9,".
					ids.append(messages.optJSONObject(i).optString("id"));
					ids.append(',');
				}
				
				Utils.startLoading(getContext());
				requestServer("session/deleteMessages", js.make("data", ids.toString()), new RequestManager.RequestCallback() {
					@Override
					public void onResponse(JSONObject result) {
						// The spinner is stopped before the isAdded check so it is dismissed even
						// if the fragment has left.
						Utils.stopLoading();
						if (!isAdded()) return;
						
						if (showError(result)) return;
						
						cancelSelectionMode();
						// A reload follows because the deleted rows invalidate the current
						// positions.
						requestMessages();
					}
				});
			}
		});
	}
	
	@Override
	public boolean backButtonPressed() {
		// While selecting, back only leaves selection mode instead of leaving the screen.
		if (bSelectionMode) {
			cancelSelectionMode();
			return true;
		}
		
		return super.backButtonPressed();
	}
	
	class MessagesAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Zero rows while messages is null, so the grid is empty before the first response.
			return messages != null ? messages.length() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return messages != null ? messages.optJSONObject(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject msg = messages.optJSONObject(position);
			if (msg == null) return null;
			
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
			
			// A recycled row may still carry the selection colour, so each bound row starts
			// transparent.
			convertView.setBackgroundColor(0);
			
			TextView lbl_fromTo = convertView.findViewById(R.id.lbl_fromto);
			lbl_fromTo.setText(String.format(getString(R.string.user_full_name), msg.optString("firstName"), msg.optString("lastName")));
			
			TextView lbl_date = convertView.findViewById(R.id.lbl_date);
			DateTime date = DateTime.fromIsoString(msg.optString("date"));
			lbl_date.setText(date.formatApproxDate());
			
			TextView lbl_subject = convertView.findViewById(R.id.lbl_subject);
			lbl_subject.setText(msg.optString("subject").replace('\r', ' ').replace('\n', ' '));
			
			TextView lbl_preview = convertView.findViewById(R.id.lbl_preview);
			String body = msg.optString("body");
			// At most the first 60 characters, so a 200-character body shows 60 and a 25-character
			// body shows all 25; line breaks become spaces.
			lbl_preview.setText(body.substring(0, Math.min(60, body.length())).replace('\r', ' ').replace('\n', ' '));
			
			
			// optBoolean defaults to true, so only received messages whose field is explicitly
			// false are shown bold.
			if (selectedBox == BOX_RECEIVED && !msg.optBoolean("receiver_seen", true)) { // message not seen yet
				lbl_fromTo.setTypeface(null, Typeface.BOLD);
				lbl_subject.setTypeface(null, Typeface.BOLD);
			}
			else {
				lbl_fromTo.setTypeface(null, Typeface.NORMAL);
				lbl_subject.setTypeface(null, Typeface.NORMAL);
			}
			
			return convertView;
		}
	}
}
