/*
 * Shows the locally stored messages in a RecyclerView through a MessagesAdapter built on
 * StorageHelper's shared storage. It keeps that list current by sorting storage and redrawing
 * whenever a local "pushreceiver" broadcast arrives. When the view is built, a user who has a
 * recorded backup id but no local messages gets the list restored from a BaasBox "chats" document,
 * and everyone else sees local data at once. The backup menu action does the reverse: it writes
 * the whole storage as JSON into that document and, for a new document, saves the document's id
 * and the time in the user's private scope. The static active flag marks whether the fragment is
 * between onResume and onPause.
 */
package velrotra.bigdream.com.velrotra.Messages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonObject;
import com.google.gson.Gson;

import velrotra.bigdream.com.velrotra.LoadingFragment;
import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.Messages.Adapter.MessagesAdapter;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.StorageHelper.Storage;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByTheUser;
import velrotra.bigdream.com.velrotra.Utils;

public class MessageFragment extends Fragment{

    private OnFragmentInteractionListener mListener;
    private RecyclerView mRecyclerView;
    private MessagesAdapter mAdapter;
    SwipeRefreshLayout swipeLayout;

    /**
     * True only between onResume and onPause. It is static, so it reflects the last instance to
     * change it rather than any particular one.
     */
    public static boolean active = false;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment
     */
    public static MessageFragment newInstance(String param1, String param2) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * Created in onCreate and unregistered in onDestroy, so it keeps listening while the view is
     * torn down and rebuilt.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Storage is re-sorted before the redraw so the rows appear in sorted order.
                StorageHelper.getInstance(getContext()).sort();
                refresh();
            }
        };

        // Local broadcasts stay within the app process, and only intents with the action
        // "pushreceiver" reach this receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("pushreceiver"));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       inflater.inflate(R.menu.menu_message, menu);
       super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection returns true, marking it handled, even for items this switch does not
        // match.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_backup:
                try {
                    backUpMessages();
                } catch (BaasException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                break;
        }
        return true;
    }


    /**
     * Redraws all rows from whatever the adapter holds. Before onCreateView has built an adapter,
     * it does nothing.
     */
    private void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        active = true;

        // On return, the list is redrawn and jumps to the newest row, which is position 4 when
        // there are five messages. Empty lists are skipped, since position -1 is invalid.
        if (mAdapter != null && mRecyclerView != null && mAdapter.getItemCount() > 0) {
            mAdapter.notifyDataSetChanged();
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        active = false;

        // The layout exists only after onCreateView. This stops any pull-to-refresh spinner and
        // clears animation left on it.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the push receiver.
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }






    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down sends the two heartbeat broadcasts and stops the spinner at once,
                // without waiting for anything to arrive.
                getActivity().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                getActivity().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                swipeLayout.setRefreshing(false);
            }
        });

        mRecyclerView = (RecyclerView)v.findViewById(R.id.recyclerView);

        String screenSize = Utils.getSizeName(getContext());
        // Large and xlarge screens get a two-column grid in normal order. All other screens get a
        // single column with reverseLayout and stackFromEnd set.
        if (screenSize.equals("large") || screenSize.equals("xlarge")) {
            GridLayoutManager ll = new GridLayoutManager(getContext(), 2);
            ll.setReverseLayout(false);
            mRecyclerView.setLayoutManager(ll);
        } else {
            LinearLayoutManager ll = new LinearLayoutManager(getActivity());
            ll.setOrientation(LinearLayoutManager.VERTICAL);
            ll.setStackFromEnd(true);
            ll.setReverseLayout(true);
            mRecyclerView.setLayoutManager(ll);
        }



        try {
            VisibleByTheUser vbu = Utils.userData(BaasUser.current());
            // Local data is shown when no backup id is recorded or when local messages already
            // exist. Only a recorded id with an empty local list triggers a restore. So a user
            // with id X and zero messages restores, while a user with id X and three messages sees
            // those three.
            if ((vbu.getBackupUrl() == null || vbu.getBackupUrl().isEmpty()) ||(StorageHelper.getInstance(getContext()).sStorage.getMessages().size() != 0)
                    ) {
                mAdapter = new MessagesAdapter(
                        StorageHelper.getInstance(getContext()).sStorage.getMessages(),
                        mListener);
                mRecyclerView.setAdapter(mAdapter);
                if(mAdapter.getItemCount()>0)mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1) ;
            } else restoreMessages();
        } catch (BaasException e) {
            e.printStackTrace();
            mAdapter = new MessagesAdapter(StorageHelper.getInstance(getContext()).sStorage.getMessages(), mListener);
            mRecyclerView.setAdapter(mAdapter);
        }


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to MainActivity first. The listener cast then requires it to
        // implement the interface, and a failure is rethrown naming the activity.
        Activity activity = (MainActivity) context;
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Adapters built after detach, such as one made by a late restore, receive a null
        // listener.
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
         void onFragmentInteraction(BUser user);
    }

    public MessagesAdapter getmAdapter() {
        return mAdapter;
    }


    //region backups


    private void backUpMessages() throws BaasException {
        // The recorded backup id may be null or empty, which tells createUserDocument to create a
        // new document.
        VisibleByTheUser vbu = Utils.userData(BaasUser.current());
        createUserDocument(vbu.getBackupUrl());
    }

    /**
     * Takes the id of an existing "chats" document to overwrite, or null or empty for a new one.
     */
    public void createUserDocument(final String id) {
        final LoadingFragment fra = LoadingFragment.loadAndShow(getString(R.string.backup_chats), getFragmentManager());
        // The answers may arrive after this fragment has left its activity, so they toast through
        // the application's context.
        final Context context = getContext().getApplicationContext();

        BaasDocument doc;

        if (id != null && !id.isEmpty()) {
            doc = BaasDocument.create("chats", id);
        } else {
            doc = new BaasDocument("chats");
        }

        // Storage is serialised to a JSON string and decoded into a JsonObject, so it is kept as a
        // nested object under the key "backupUrl".
        doc.put("backupUrl", JsonObject.decode(StorageHelper.getInstance(getContext()).sStorage.toJson()));

        // IGNORE_VERSION writes regardless of the server's document version, so repeated backups
        // replace the previous content.
        doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    try {

                        // A save under the known id simply ends. When there is no prior id, or the
                        // saved document's id differs from it, the new id and the current epoch
                        // milliseconds go into the private scope and the user is saved.
                        if (id != null && id.equals(res.get().getId())) {
                            Toast.makeText(context, context.getString(R.string.complete_backup), Toast.LENGTH_LONG).show();
                            fra.dismiss();
                        } else {
                            BaasUser user = BaasUser.current();
                            try {
                                user.getScope(BaasUser.Scope.PRIVATE).put("backupUrl", res.get().getId());
                                user.getScope(BaasUser.Scope.PRIVATE).put("backupTime", System.currentTimeMillis());

                                user.save(new BaasHandler<BaasUser>() {
                                    @Override
                                    public void handle(BaasResult<BaasUser> result) {
                                        if (result.isSuccess()) {
                                            Toast.makeText(context, context.getString(R.string.complete_backup), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
                                        }
                                        // The dialog closes whether the user save succeeded or
                                        // failed.
                                        fra.dismiss();
                                    }
                                });


                            } catch (BaasException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (BaasException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The document save failed, so nothing is written to the user.
                    Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
                    fra.dismiss();
                }
            }
        });
    }

    /**
     * Loads the "chats" document named by the user's backup id and parses its "backupUrl" object
     * back into a Storage with Gson. It then installs that Storage as the shared storage and
     * rebuilds the adapter on its messages.
     */
    public void restoreMessages() {
        final LoadingFragment load = LoadingFragment.loadAndShow(getString(R.string.restoring_messages), getFragmentManager());
        // The answer may arrive after this fragment has left its activity.
        final Context context = getContext().getApplicationContext();
        try {
            BaasDocument.fetch("chats", Utils.userData(BaasUser.current()).getBackupUrl(), new BaasHandler<BaasDocument>() {
                @Override
                public void handle(BaasResult<BaasDocument> result) {
                    if (result.isSuccess()) {
                        try {
                            BaasDocument doc = result.get();
                            JsonObject json = doc.getObject("backupUrl");
                            Storage sto = new Gson().fromJson(json.toString(), Storage.class);

                            // Installed in the singleton, so the push receiver's sort and later
                            // backups work on the restored data.
                            StorageHelper.getInstance(context).setsStorage(sto);

                            // Unlike the path in onCreateView, no scroll to the last row follows.
                            mAdapter = new MessagesAdapter(
                                    StorageHelper.getInstance(context).sStorage.getMessages(),
                                    mListener);
                            mRecyclerView.setAdapter(mAdapter);
                            load.dismiss();
                        } catch (BaasException e) {
                            load.dismiss();
                            e.printStackTrace();
                        }
                    } else {
                        load.dismiss();
                    }
                }
            });
        } catch (BaasException e) {
            // The backup id could not be read, so no fetch starts and the dialog closes.
            load.dismiss();
            e.printStackTrace();
        }
    }

    //endregion

}
