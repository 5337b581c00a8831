/*
 * Shows a breadcrumb bar with the project name, the blast name and an Online/Offline source label.
 * The names come from the fragment's arguments, and each row is hidden when its argument is
 * absent.
 */
package com.evlalor.o_pitdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;

public class BreadcrumsFragment extends Fragment
{

    TextView bcProject, bcFile, bcSource;
    LinearLayout blastLayout, blastDivider, projectLayout, projectDivider;

    String project, blast;
    boolean online;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation. A missing key gives null, which hides that row in
        // onCreateView.
        project = getArguments().getString("project", null);
        blast = getArguments().getString("blast", null);
        online = getArguments().getBoolean("online");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_breadcrums, container, false);

        bcProject = view.findViewById(R.id.tv_bc_project);
        bcFile = view.findViewById(R.id.tv_bc_file);
        bcSource = view.findViewById(R.id.tv_bc_source);
        blastDivider = view.findViewById(R.id.blast_divider);
        blastLayout = view.findViewById(R.id.blast_layout);
        projectDivider = view.findViewById(R.id.project_divider);
        projectLayout = view.findViewById(R.id.project_layout);

        // The source label follows the activity's online flag, not the "online" argument stored in
        // onCreate.
        if(((MainActivity)getActivity()).online)
        {
            bcSource.setText("Online");
        }
        else
        {
            bcSource.setText("Offline");
        }

        if(blast != null)
        {
            bcFile.setText(blast);
        }
        else
        {
            // Both the divider and the row are hidden, so no empty segment or stray separator
            // shows in the bar.
            blastDivider.setVisibility(View.GONE);
            blastLayout.setVisibility(View.GONE);
        }

        if(project != null)
        {
            bcProject.setText(project);
        }
        else
        {
            projectDivider.setVisibility(View.GONE);
            projectLayout.setVisibility(View.GONE);
        }

        return view;

    }
}
