/*
 * Shows a title-less dialog that lists two audio outputs and reports the tapped row to a listener.
 * Each row has an icon, a name and a description. onCreateView inflates the layout, fills the list
 * through the inner adapter and wires the list and the Cancel button. Tapping a row passes its
 * position to the listener and closes the dialog, while Cancel only closes it. The listener lives
 * in a field that setListener sets and onDetach clears, so setListener has to be called on each
 * shown instance before a row is tapped.
 */
package de.valvovel.mediaplayer;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AudioOutputChooserDialog extends DialogFragment {

    public static final String TAG = AudioOutputChooserDialog.class.getCanonicalName();

    private OnFragmentInteractionListener mListener;



    /**
     * Use this factory method to create a new instance of
     * this fragment.
     */
    public static AudioOutputChooserDialog newInstance() {
        // The arguments bundle stays empty; attaching it means getArguments returns a bundle
        // rather than null.
        AudioOutputChooserDialog fragment = new AudioOutputChooserDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this no-argument constructor, so nothing can be passed
     * in here.
     */
    public AudioOutputChooserDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title bar from dialog
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_audio_output_chooser_dialog, container, false);

        ListView listviewAudioOutputs = rootView.findViewById(R.id.listviewAudioOutputs);
        Button buttonCancel = rootView.findViewById(R.id.buttonCancel);

        // The position is the row index in the adapter's order, so tapping the second row calls
        // onFragmentInteraction(1), the external output; the dialog is dismissed only after the
        // listener returns.
        listviewAudioOutputs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListener.onFragmentInteraction(position);
                AudioOutputChooserDialog.this.dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioOutputChooserDialog.this.dismiss();
            }
        });

        // The adapter reads its strings through the fragment's getString, which needs the fragment
        // attached, as it is during onCreateView.
        AudioOutputAdapter audioOutputAdapter = new AudioOutputAdapter(inflater);
        listviewAudioOutputs.setAdapter(audioOutputAdapter);


        return rootView;
    }

    public void setListener(OnFragmentInteractionListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached dialog from holding on to its listener;
        // setListener must be called again after reattaching.
        mListener = null;
    }

    /**
     * Receives the position of the audio output chosen in this dialog.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int chosenAudioOutput);
    }

    /**
     * Keeps names and descriptions in two parallel lists whose indices must stay in step with each
     * other and with the icon switch in getView; adding an output means adding to both lists and a
     * new case there.
     */
    private final class AudioOutputAdapter extends BaseAdapter {

        private final String TAG = AudioOutputAdapter.class.getCanonicalName();

        private List<String> dataSource;
        private List<String> dataSourceDescriptions;
        private LayoutInflater mInflater;

        public AudioOutputAdapter(LayoutInflater inflater)
        {
            super();

            dataSource = new ArrayList<>(2);
            dataSource.add(getString(R.string.audio_output_internal));
            dataSource.add(getString(R.string.audio_output_external));

            dataSourceDescriptions = new ArrayList<>(2);
            dataSourceDescriptions.add(getString(R.string.audio_output_internal_description));
            dataSourceDescriptions.add(getString(R.string.audio_output_external_description));

            this.mInflater = inflater;
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public String getItem(int position) {
            return dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the list is fixed and never reordered.
            return position;


        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent)
        {

            int icon = 0;
            String title = dataSource.get(position);
            String subtitle = dataSourceDescriptions.get(position);

            View view;
            ViewHolder holder;
            // A new row looks up its child views once and stores them as the view's tag; a
            // recycled row takes them back from the tag instead of searching again.
            if(convertview == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.cell_audio_output, parent, false);
                if(view != null)
                {
                    holder.icon = view.findViewById(R.id.ivIcon);
                    holder.title = view.findViewById(R.id.tvAudioOutputName);
                    holder.subtitle = view.findViewById(R.id.tvAudioOutputDescription);
                    view.setTag(holder);
                }
            }
            else
            {
                view = convertview;
                holder = (ViewHolder) view.getTag();
            }

            // Position 0 gets the hearing icon and 1 the speaker icon; any other position logs an
            // error and falls back to the help icon, which only happens if the lists grow without
            // a matching case.
            switch(position)
            {
                case 0:
                    icon = R.drawable.ic_hearing_black_24dp;
                    break;
                case 1:
                    icon = R.drawable.ic_speaker_black_24dp;
                    break;
                default:
                    Log.e(TAG, "Unknown audio output type received!");
                    icon = R.drawable.ic_help_black_24dp;
                    break;
            }

            // The icon is applied as the view background, not as its image source.
            holder.icon.setBackgroundResource(icon);
            holder.title.setText(title);
            holder.subtitle.setText(subtitle);

            return view;
        }

        /**
         * Caches the three child views of one row so that reuse skips findViewById.
         */
        private class ViewHolder
        {
            ImageView icon;
            TextView title;
            TextView subtitle;
        }
    }
}
