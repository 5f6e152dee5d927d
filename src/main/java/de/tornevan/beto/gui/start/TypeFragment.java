/*
 * The page where the user picks refugee, volunteer or organisation. A click on one of the three
 * radio buttons stores the matching UserType in the StartPagerAdapter and then calls
 * navigateForth.
 */
package de.tornevan.beto.gui.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import de.tornevan.beto.R;
import de.tornevan.beto.model.user.UserType;

public class TypeFragment extends AbstractStartFragment implements View.OnClickListener {

    private RadioButton radioButtonRefugee;
    private RadioButton radioButtonVolunteer;
    private RadioButton radioButtonOrganization;

    private void setFields(View view){
        radioButtonRefugee = (RadioButton) view.findViewById(R.id.start_radio_refugee);
        radioButtonVolunteer = (RadioButton) view.findViewById(R.id.start_radio_volunteer);
        radioButtonOrganization = (RadioButton) view.findViewById(R.id.start_radio_organization);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFields(view);
    }

    @Override
    public void onClick(View view) {

        // Views are matched by id against the three buttons found in setFields, so onClick needs
        // onViewCreated to have run, and a click from any other view throws IllegalStateException.
        if(view.getId() == radioButtonRefugee.getId()) {
            getStartPagerAdapter().setUserType(UserType.REFUGEE);
            // setUserType runs first so the adapter is notified of the new type before moving.
            // Because this is page 1 of 2, navigateForth computes 2, which is not below getCount()
            // of 2, so the pager stays here.
            getStartPagerAdapter().navigateForth();
        } else if(view.getId() == radioButtonVolunteer.getId()) {
            getStartPagerAdapter().setUserType(UserType.VOLUNTEER);
            getStartPagerAdapter().navigateForth();
        } else if (view.getId() == radioButtonOrganization.getId()){
            getStartPagerAdapter().setUserType(UserType.ORGANISATION);
            getStartPagerAdapter().navigateForth();
        } else {
            throw  new IllegalStateException();
        }
    }
}
