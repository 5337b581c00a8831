package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.o_pitdev.fragments.BlastFragment;
import com.evlalor.o_pitdev.fragments.BoreholeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.probe.ProbeGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProbeGatt.class)
public class ProjectsBlastsHolesTest extends Harness {

    @Test
    public void onlineProjectsBlastsAndHolesComeFromTheServer() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        start();
        RecyclerView projects = page(top(), R.id.container_project, 0).findViewById(R.id.rv_project);
        Waits.until(() -> rows(projects) == 2);
        assertEquals("North Pit", ((TextView) row(projects, 0).findViewById(R.id.tv_blast_name)).getText().toString());
        assertTrue(new File(main.getFilesDir(), "project_list.json").exists());

        row(projects, 0).performClick();
        Waits.until(() -> top() instanceof BlastFragment);
        RecyclerView blasts = view(R.id.rv_blast);
        Waits.until(() -> rows(blasts) == 2);

        row(blasts, 0).findViewById(R.id.iv_download).performClick();
        confirm();
        Waits.until(() -> new File(main.getFilesDir(), "101/5001.json").exists());

        row(blasts, 1).findViewById(R.id.rv_bg).performClick();
        Waits.until(() -> top() instanceof BoreholeFragment);
        RecyclerView holes = view(R.id.rv_borehole);
        Waits.until(() -> rows(holes) == 3);
        assertEquals("16 m", ((TextView) row(holes, 0).findViewById(R.id.tv_hole_length)).getText().toString());
    }
}
