/*
 * Shows the stored address of school types 1 and 2 in two fields. On save it writes both back
 * through DataHandler, returns to Prelogin and finishes this screen.
 */
package com.oa.system.USST;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/** Server settings: the address of each school type's server, saved through DataHandler. */
public class IPSettings extends AppCompatActivity {

    EditText collegeip, ship;
    DataHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipsettings);

        collegeip = findViewById(R.id.collegeip);
        ship = findViewById(R.id.ship);

        // The handler is opened only for the two reads and is closed before the screen waits for
        // input.
        handler = new DataHandler(getBaseContext());
        handler.open();
        collegeip.setText(storedIP(1));
        ship.setText(storedIP(2));
        handler.close();

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new handler opens on each click, since the one from onCreate was closed.
                handler = new DataHandler(getBaseContext());
                handler.open();
                handler.insertIP(1, collegeip.getText().toString());
                handler.insertIP(2, ship.getText().toString());
                handler.close();

                Intent in = new Intent(getApplicationContext(), Prelogin.class);
                // FLAG_ACTIVITY_CLEAR_TOP together with finish() leaves Prelogin on top instead of
                // this screen.
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
    }

    private String storedIP(int schooltype) {
        Cursor cursor_ip = handler.returnSingleIP(schooltype);
        // With no stored row the field is empty, and saving an empty field stores an empty
        // address.
        String ip = cursor_ip.getCount() > 0 ? cursor_ip.getString(0) : "";
        cursor_ip.close();
        return ip;
    }
}
