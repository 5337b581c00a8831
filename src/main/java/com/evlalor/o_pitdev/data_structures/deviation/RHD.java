/*
 * Encodes a blast's hole steps as one coded string: a "C" header with the date, then for each hole
 * with steps a block of position, step value, angle and signed azimuth per step, and offset,
 * ending with a colon. Steps are ordered by timestamp through orderSteps and CustomComparator,
 * newest-first for uphole holes and oldest-first otherwise, as getRHDString needs before it
 * encodes them.
 */
package com.evlalor.o_pitdev.data_structures.deviation;

import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RHD {
    private blast blast;
    SimpleDateFormat dataFormat = new SimpleDateFormat("ddMMyyyy");
    private String date;
    public RHD(blast blast){
        this.blast = blast;
        // The date is fixed when the object is built, so later calls to getRHDString reuse it.
        this.date = dataFormat.format(new Date());
    }
    public String getRHDString(){
        ArrayList<step> orderedSteps = new ArrayList<step>();
        String strRHD = "C" + this.date + "F01";
        for(int itr = 0; itr < this.blast.holes.size(); itr++){
            hole mHole = this.blast.holes.get(itr);
            orderedSteps = orderSteps( mHole.steps, mHole.uphole);
            // Holes without steps are skipped, but the P number still comes from the list index,
            // so the third hole is "P03" even if an earlier hole was skipped.
            if(orderedSteps.size() > 0){
                strRHD = strRHD + "P" + String.format("%02d" ,(itr +1));
                strRHD = strRHD + "R" + String.format("%01d" ,mHole.step);
                for (int its = 0; its < orderedSteps.size(); its++){
                    // Angle is stored in hundredths, padded to four digits: 12.34 becomes "B1234".
                    strRHD = strRHD + "B" + String.format("%04d" ,Math.round(100 * orderedSteps.get(its).angle));
                    double azimuth = orderedSteps.get(its).heading;
                    // A heading of exactly zero gets "-", because only positive values get "+".
                    if( azimuth > 0){
                        strRHD = strRHD + "+";
                    }else{
                        strRHD = strRHD + "-";
                    }
                    // The magnitude is written in hundredths, padded to five digits: -45.5 becomes
                    // "-04550".
                    strRHD = strRHD + String.format("%05d" ,Math.round(Math.abs((100 * azimuth))));
                }
                // Offset is in hundredths, padded to three digits: 1.5 becomes "H150".
                strRHD = strRHD + "H" + String.format("%03d" ,Math.round((100 * mHole.offset)));
            }
        }
        strRHD = strRHD + ":";
        return strRHD;
    }

    public ArrayList<step> reverseArrayList(ArrayList<step> alist)
    {
        ArrayList<step> revArrayList = new ArrayList<step>();
        for (int i = alist.size() - 1; i >= 0; i--) {
            revArrayList.add(alist.get(i));
        }
        return revArrayList;
    }

    ArrayList<step> orderSteps(ArrayList<step> steps, boolean uphole){
        // Sorts the caller's list in place before any reversed copy is made.
        Collections.sort(steps, new CustomComparator());
        if(uphole){
            return steps;
        }else{
            return reverseArrayList(steps);
        }
    }

    // Orders steps by descending timestamp (newest first).
    public class CustomComparator implements Comparator<step> {
        @Override
        public int compare(step o1, step o2) {
            if(o1.timestamp < o2.timestamp){
                return 1;
            }else if(o1.timestamp > o2.timestamp){
                return -1;
            }else{
                return 0;
            }
        }
    }
}
