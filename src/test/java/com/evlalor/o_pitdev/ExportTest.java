/*
 * Tests the three ways a surveyed blast leaves the app: a CSV from the share menu, a PDF report,
 * and a zip of the app's files from the drawer. Each test opens the surveyed blast through
 * Harness. It then checks the file written under the external files folder and the intent handed
 * to the chooser.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.RadioButton;

import com.evlalor.o_pitdev.fragments.ReportFragment;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;


@RunWith(RobolectricTestRunner.class)
public class ExportTest extends Harness {

    @Test
    public void theBlastIsSharedAsCsv() throws Exception {
        openSurveyedBlast();
        shadowOf(main).clickMenuItem(R.id.action_share);
        ((RadioButton) dialog().findViewById(R.id.rb_csv)).setChecked(true);
        confirm();
        File csv = new File(main.getExternalFilesDir(null), "NP_Bench_12.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("#,Hole,Angle,Azimuth,X,Y,Z", lines.get(0));
        // A header plus 8, 8 and 7 point rows gives 24 lines.
        assertEquals(1 + 8 + 8 + 7, lines.size());
        // The first point of hole 1 sits at the origin, with angle and azimuth blank.
        assertEquals("1,1,,,0.0,0.0,0.0", lines.get(1));
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Shared as a content URI of the app's FileProvider rather than as a file path.
        assertEquals("com.evlalor.o_pitdev.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("NP_Bench_12.csv"));

        shadowOf(main).clickMenuItem(R.id.action_share);
        // Confirming the dialog as it opens closes it and starts nothing.
        confirm();
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theReportHasAPagePerSurveyedHole() throws Exception {
        openSurveyedBlast();
        shadowOf(main).clickMenuItem(R.id.action_report);
        Waits.until(() -> top() instanceof ReportFragment && view(R.id.share_button).isEnabled());
        File pdf = new File(main.getExternalFilesDir(null), "NP_Bench_12_report.pdf");
        assertTrue(pdf.length() > 0);
        PDFView viewer = view(R.id.pdfView);
        // The viewer loads three pages.
        Waits.until(() -> viewer.getPageCount() == 3);
        view(R.id.share_button).performClick();
        Intent send = shared();
        assertEquals("application/pdf", send.getType());
    }

    @Test
    public void theFilesAreDumpedAsAZip() throws Exception {
        openSurveyedBlast();
        // The help item of the drawer is what dumps the files and shares the zip.
        drawer(R.id.nav_help);
        Intent send = shared();
        assertEquals("application/zip", send.getType());
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(main.getExternalFilesDir(null), "file_dump.zip"))) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) names.add(e.getName());
        }
        // The entry names are the failure message, to show what the zip held.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("project_list.json")));
    }
}
