package com.solrafen.snappii.tmpcap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.controls.*;
import com.solrafen.snappii.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.*;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.values.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)

public class TmpCapSmokeTest {
    @Test
    public void smoke() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        SnappiiButton b = new SnappiiButton();
        b.setControlId("loc");
        LocationInput li = new LocationInput(b);
        li.setIncludeMapImage(true);
        SLocationInputView lv = new SLocationInputView(act, li);
        assertTrue(lv.isEmpty());
        // Location activity
        Intent start = new Intent(act, LocationInActivity.class).putExtra("latitude", 10.5).putExtra("longitude", 20.25);
        LocationInActivity la = Robolectric.buildActivity(LocationInActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) la.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout buttons = (LinearLayout) root.getChildAt(2);
        ((Button) buttons.getChildAt(1)).performClick();
        for (int i = 0; i < 100 && !la.isFinishing(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        ShadowActivity sa = shadowOf(la);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Intent res = sa.getResultIntent();
        System.out.println("DBG loc result " + res.getExtras());
        SBundle bundle = new SBundle("loc");
        bundle.setResultCode(Activity.RESULT_OK);
        bundle.setData(res);
        assertTrue(lv.onActivityResult(bundle));
        assertFalse(lv.isEmpty());
        System.out.println("DBG loc value " + lv.getValue() + " path " + lv.getValue().getPath() + " text " + lv.getValue().getTextValue());
        lv.onClearInput();
        assertTrue(lv.isEmpty());

        // Audio
        SnappiiButton ab = new SnappiiButton(); ab.setControlId("aud");
        AudioInput ai = new AudioInput(ab);
        SAudioInputView av = new SAudioInputView(act, ai);
        File f = new File(act.getFilesDir(), "a.mp4"); f.createNewFile();
        Intent ri = new SoundRecorderIntentBuilder(act).setMaxDuration(5).setQuality(1).setFile(Uri.fromFile(f)).build();
        System.out.println("DBG rec resolves " + ri.resolveActivity(act.getPackageManager()));
        SBundle ab2 = new SBundle("aud"); ab2.setResultCode(Activity.RESULT_OK); ab2.setData(new Intent().setData(Uri.fromFile(f)));
        av.onActivityResult(ab2);
        assertEquals(f.getPath(), av.getValue().getPath());
        // Scanner
        Intent si = new ScannerIntentBuilder(act).qrMode().useFrontCamera().build();
        System.out.println("DBG scan resolves " + si.resolveActivity(act.getPackageManager()) + " " + si.getExtras());
        // Document
        SnappiiButton db = new SnappiiButton(); db.setControlId("doc");
        DocumentUploadInput di = new DocumentUploadInput(db);
        SDocumentInputView dv = new SDocumentInputView(act, di);
        dv.getImpl().setResultFile(f);
        assertEquals(f.getPath(), ((SDocumentValue) dv.getValue()).getPath());
        // Image
        SnappiiButton ib = new SnappiiButton(); ib.setControlId("img");
        SImageInputView iv = new SImageInputView(act, new DrawingInput(ib));
        SBundle ib2 = new SBundle("img"); ib2.setResultCode(Activity.RESULT_OK); ib2.setData(new Intent().putExtra("image_uri", f.getPath()).putExtra("brush_color", 5).putExtra("stroke_width", 7));
        iv.onActivityResult(ib2);
        assertEquals(f.getPath(), iv.getValue().getPath());
        assertEquals(7, iv.getBrushSize());
        // FileDialog
        FileDialog fd = new FileDialog(act, new File(act.getFilesDir(), "nope/DIR"));
        fd.setFileEndsWith(".mp4");
        fd.setSelectDirectoryOption(false);
        fd.showDialog();
        // Address
        SnappiiButton adb = new SnappiiButton(); adb.setControlId("adr");
        AddressInput adi = new AddressInput(adb);
        AddressInputPresenter p = new AddressInputPresenter(act, adi);
        System.out.println("DBG addr empty " + p.getValue().isEmpty());
    }
}
