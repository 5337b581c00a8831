/*
 * Walks the project, blast and hole screens online against the server. It then reopens the cached
 * project on the offline tab to upload and delete the blast downloaded along the way. Files
 * written under getFilesDir() link the two halves: the online project list and the downloaded
 * blast are what the offline tab later lists.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.o_pitdev.fragments.BlastFragment;
import com.evlalor.o_pitdev.fragments.BoreholeFragment;
import com.evlalor.o_pitdev.fragments.ProjectRootFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;


@RunWith(RobolectricTestRunner.class)
public class ProjectsBlastsHolesTest extends Harness {

    @Test
    public void onlineProjectsBlastsAndHolesComeFromTheServer() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        start();
        // Page 0 of the project pager holds the online list; page 1, used further down, holds the
        // offline one.
        RecyclerView projects = page(top(), R.id.container_project, 0).findViewById(R.id.rv_project);
        Waits.until(() -> rows(projects) == 2);
        assertEquals("North Pit", ((TextView) row(projects, 0).findViewById(R.id.tv_blast_name)).getText().toString());
        assertTrue(new File(main.getFilesDir(), "project_list.json").exists());

        row(projects, 0).performClick();
        Waits.until(() -> top() instanceof BlastFragment);
        RecyclerView blasts = view(R.id.rv_blast);
        Waits.until(() -> rows(blasts) == 2);

        row(blasts, 0).findViewById(R.id.iv_download).performClick();
        // After confirming, the download is stored as project id / blast id, here 101/5001.json.
        confirm();
        Waits.until(() -> new File(main.getFilesDir(), "101/5001.json").exists());

        row(blasts, 1).findViewById(R.id.rv_bg).performClick();
        Waits.until(() -> top() instanceof BoreholeFragment);
        RecyclerView holes = view(R.id.rv_borehole);
        Waits.until(() -> rows(holes) == 3);
        // With no settings changed, hole lengths show in metres, and the breadcrumb views name the
        // project and the blast that was opened.
        assertEquals("16 m", ((TextView) row(holes, 0).findViewById(R.id.tv_hole_length)).getText().toString());
        assertEquals("North Pit", ((TextView) view(R.id.tv_bc_project)).getText().toString());
        assertEquals("NP Bench 13", ((TextView) view(R.id.tv_bc_file)).getText().toString());

        // Offline: the downloaded blast of the cached project, uploaded and then deleted.
        main.onBackPressed();
        main.onBackPressed();
        Waits.until(() -> top() instanceof ProjectRootFragment);
        ((ProjectRootFragment) top()).mViewPager.setCurrentItem(1);
        RecyclerView offline = page(top(), R.id.container_project, 1).findViewById(R.id.rv_project);
        Waits.until(() -> rows(offline) == 2);
        row(offline, 1).performClick();
        Waits.until(() -> top() instanceof BlastFragment);
        RecyclerView saved = view(R.id.rv_blast);
        assertEquals(1, rows(saved));
        assertEquals("Offline", ((TextView) view(R.id.tv_bc_source)).getText().toString());
        row(saved, 0).findViewById(R.id.iv_upload).performClick();
        confirm();
        // Success is read from the snackbar text, and the server records which login made the
        // upload.
        Waits.until(() -> main.findViewById(com.google.android.material.R.id.snackbar_text) != null
                && "Deviation Data Uploaded Successfully".contentEquals(
                ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText()));
        assertEquals("ana.silva@minetools.example", server.deviationsLogin);

        // With delete_confirm off, delete acts at once: the row disappears and the blast file is
        // removed.
        vault().edit().putBoolean("delete_confirm", false).apply();
        row(saved, 0).findViewById(R.id.iv_delete).performClick();
        assertEquals(0, rows(saved));
        assertFalse(new File(main.getFilesDir(), "101/5001.json").exists());
    }
}
