/*
 * Builds a command frame in the host activity's shared SendBuf from a spinner and two hex text
 * fields, then hands it to MainActivity.HandleSendBuf for sending. The spinner choice writes byte
 * 1 and relabels the second field, while the button writes the device ID, the address and the
 * length or data value into bytes 0 and 2 to 5 at send time. The list shows the activity's
 * conversation adapter, so entries the activity adds appear here, and a long press clears them for
 * every view sharing that adapter. The host must be a MainActivity, bound in onAttach before any
 * view work.
 */
package com.garmelio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

public class CmdModeFrgment extends Fragment
{
    /**
     * Host activity, bound in onAttach; it owns SendBuf, DEVICE_ID and the conversation adapter
     * that this fragment reads and writes.
     */
    MainActivity mainActivity;

    private Button tstBtn;
    public ListView mconversationview;

    private EditText Addr_Edit;
    private EditText LengData_Edit;

    private TextView LengDataText;
    private Spinner Option_Spiner;

    /**
     * Fills bytes 0 and 2 to 5 of SendBuf and sends; byte 1 keeps whatever the spinner last set,
     * so the kind of frame follows the current spinner choice.
     */
    private  View.OnClickListener tstBtnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mainActivity.SendBuf[0] = (byte)(mainActivity.DEVICE_ID & 0xFF);   // fill Device ID into SendBuf[0]

            String Addr = Addr_Edit.getText().toString();
            String DL = LengData_Edit.getText().toString();
            // Fields are parsed as hex. Only the low 16 bits are kept, big-endian: "2105" gives
            // 0x2105, so SendBuf[2]=0x21 and SendBuf[3]=0x05.
            int val, dl;
            try {
                val = Integer.parseInt(Addr, 16);
                dl = Integer.parseInt(DL, 16);
            } catch (NumberFormatException e) {
                // Empty or non-hex text sends nothing.
                return;
            }
            // Masking keeps only 16 bits: "12345" parses to 0x12345 and sends 0x23, 0x45, while
            // "-1" parses to -1 and sends 0xFF, 0xFF.
            mainActivity.SendBuf[2] = (byte)((val & 0xFF00) >> 8);
            mainActivity.SendBuf[3] = (byte)(val & 0xFF);

            // Second field: after an Echo selection it holds 0000, giving 0x00, 0x00 in bytes 4
            // and 5; the default 0001 gives 0x00, 0x01.
            val = dl;
            mainActivity.SendBuf[4] = (byte)((val & 0xFF00) >> 8);
            mainActivity.SendBuf[5] = (byte)(val & 0xFF);

            // Reached only when both fields parsed; on a parse failure byte 0 has already been
            // rewritten but bytes 2 to 5 keep their earlier values.
            mainActivity.HandleSendBuf();
        }
    };

    //====================================================================
    // Fragment onAttach(Activity activity).
    //====================================================================
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d("=====>", "CmdModeFrgment onAttach");
        // The cast throws ClassCastException if the fragment is attached to any other activity,
        // and every other member relies on this reference.
        mainActivity = (MainActivity) activity;
    }

    //====================================================================
    // Fragment onCreateView(LayoutInflater inflater,...).
    //====================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("=====>", "CmdModeFrgment onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frg_cmdmode_new, container, false);
    }

    //====================================================================
    // Fragment onActivityCreated(Bundle savedInstanceState).
    //====================================================================
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.d("=====>", "CmdModeFrgment onActivityCreated");
        // Runs after onCreateView, so getView() returns the inflated layout that the finders below
        // need.
        setComPonent();
    }

    //====================================================================
    // Set Component.
    //====================================================================
    private void setComPonent()
    {
        tstBtn = (Button) getView().findViewById(R.id.tstbtn);
        tstBtn.setOnClickListener(tstBtnClick);

        // Fill up list view.
        mconversationview = (ListView) getView().findViewById(R.id.inlist);
        // The adapter belongs to the activity, so its entries outlive this fragment's view and are
        // shared with anything else bound to it.
        mconversationview.setAdapter(mainActivity.mConversationArrayAdapter);

        mconversationview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // clear listview
                mainActivity.mConversationArrayAdapter.clear();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        Addr_Edit = (EditText) getView().findViewById(R.id.addredit);
        LengData_Edit = (EditText) getView().findViewById(R.id.lengdataedit);

        LengDataText = (TextView) getView().findViewById(R.id.ldtext);
        Option_Spiner = (Spinner) getView().findViewById(R.id.spinner1);

        ///////// Set up spiner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                new String[] { "Read", "Write", "Echo" });

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Option_Spiner.setAdapter(adapter);

        Option_Spiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id)
            {
                if(parent.getSelectedItem().toString() == "Write")
                {
                    LengDataText.setText("Data");
                    // Byte 1 selects the kind of frame: 6 for Write, 3 for Read, 8 for Echo.
                    mainActivity.SendBuf[1] = 6;
                }
                else if(parent.getSelectedItem().toString() == "Read")
                {
                    LengDataText.setText("Length");
                    mainActivity.SendBuf[1] = 3;
                }
                else if(parent.getSelectedItem().toString() == "Echo")
                {
                    LengDataText.setText("Length");
                    mainActivity.SendBuf[1] = 8;
                    // Echo overwrites both fields with fixed values; choosing Read or Write
                    // afterwards does not restore the earlier text.
                    Addr_Edit.setText("0001");
                    LengData_Edit.setText("0000");
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent)
            {

            }
        });

        ///////// Set Default value
        Addr_Edit.setText("2105");
        // Defaults are set after the listeners, so an unedited first send uses address 0x2105 and
        // value 0x0001.
        LengData_Edit.setText("0001");
    }

    //====================================================================
    // Fragment life cycle onPause(){}
    //====================================================================
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("CMDMode Fragment stop  ", "onPause");
    }

    //====================================================================
    // Fragment life cycle onResume(){}
    //====================================================================
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("CMDMode Fragment onResume  ", "onResume");
    }
}
