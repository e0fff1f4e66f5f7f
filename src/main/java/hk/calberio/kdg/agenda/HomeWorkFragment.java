/*
 * Homework calendar: each calendar day is a pager page holding an AgendaHomeworkFragment, and
 * label requests use agenda type "3". onCreate runs the base setup, retitles the screen, replaces
 * the avatar with a back button that finishes the activity, attaches the day adapter and opens on
 * the selected day, after moving the calendar to the date in an optional "js" extra.
 */
package hk.calberio.kdg.agenda;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import hk.calberio.kdg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkFragment extends CalendarFragment {
	JSONArray dayEvents;
	String dateText, timeText;
	ViewGroup container;
	FragmentStatePagerAdapter pagerAdapter;

	@Override
	public void onDateSelected(int position, String year, String month,
			String day) {
		super.onDateSelected(position, year, month, day);
		// Pager positions match calendar positions one to one, so a tapped day opens its page.
		viewPager.setCurrentItem(position);
	};

	public void initView() {
		((TextView) rootView.findViewById(R.id.textView_title))
				.setText(getString(R.string.page_title_1));
		rootView.findViewById(R.id.imageView_avatar).setVisibility(View.GONE);

		rootView.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.btn_notification).setVisibility(View.GONE);
		rootView.findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.finish();
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		weekNames = getResources().getStringArray(R.array.weeks);

		((TextView) rootView.findViewById(R.id.textView_title))
				.setText(getString(R.string.page_title_1));
		viewPager.setAdapter(pagerAdapter = new FragmentStatePagerAdapter(
				activity.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return new AgendaHomeworkFragment(calendar.getDateById(position));
			}

			@Override
			public int getCount() {
				return calendar.getDayCount();
			}
		});

		// jump to given date
		if (activity.getIntent().hasExtra("js")) {
			try {
				JSONObject data = new JSONObject(
						activity.getIntent().getStringExtra("js"));
				// Only the text before the first space of "time" reaches setDate, dropping any
				// time of day; invalid JSON is printed and the calendar keeps its current day.
				String date = data.optString("time").split(" ")[0];
				calendar.setDate(date);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		viewPager.setCurrentItem(calendar.getSelectPosition());
	}

	@Override
	public String getAgendaType() {
		return "3";
	}
}
