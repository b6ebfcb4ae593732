package com.belmetix.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The user's community: find a place by name, pick it as the community, and see the community's
 * users, each with a button that writes them a message. No map is drawn; places and users are
 * lists.
 */
public class MapActivity extends AppCompatActivity {
    /** How far from the current community a place search looks, in km: the whole earth. */
    private static final double SEARCH_DISTANCE_KM = 20000;

    private final List<Community> places = new ArrayList<>();
    private ArrayAdapter<String> placesAdapter;
    private CommunityUsersAdapter usersAdapter;
    private TextView communityTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("Community");
        communityTitle = findViewById(R.id.map_community_title);
        placesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView placesView = findViewById(R.id.map_places);
        placesView.setAdapter(placesAdapter);
        placesView.setOnItemClickListener((parent, view, position, id) -> pickCommunity(places.get(position)));
        RecyclerView usersView = findViewById(R.id.map_community_users);
        usersView.setLayoutManager(new LinearLayoutManager(this));
        usersAdapter = new CommunityUsersAdapter(Glide.with(this), new MmmUser[0]);
        usersView.setAdapter(usersAdapter);
        showCommunity();
    }

    public void searchPlaces(View view) {
        String name = ((EditText) findViewById(R.id.map_search_text)).getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        Community current = AppUtils.loadCommunities(this).get(AppConfig.getCommunityId());
        double lat = current == null ? 0 : current.position.latitude;
        double lng = current == null ? 0 : current.position.longitude;
        GeonamesClient.searchByName(this, name, lat, lng, SEARCH_DISTANCE_KM, new GeoCallback() {
            @Override
            public void onSuccess(GeoResponse response) {
                places.clear();
                placesAdapter.clear();
                if (response.geonames != null) {
                    for (GeoName geoName : response.geonames) {
                        Community place = new Community(geoName);
                        places.add(place);
                        placesAdapter.add(place.title);
                    }
                }
                if (places.isEmpty()) {
                    Toast.makeText(MapActivity.this, "No place found", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(MapActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void pickCommunity(Community community) {
        AppConfig.setCommunityFromItem(this, community, true);
        places.clear();
        placesAdapter.clear();
        showCommunity();
    }

    /** Shows the current community and lists its users. */
    private void showCommunity() {
        int communityId = AppConfig.getCommunityId();
        Community community = AppUtils.loadCommunities(this).get(communityId);
        communityTitle.setText(community == null ? "No community yet: find your place" : community.title);
        if (communityId == 0) {
            usersAdapter.updateUsers(new MmmUser[0], true);
            return;
        }
        RemoteDbRequests.fetchCommunity(this, communityId, new RemoteCallback() {
            @Override
            public void onSuccess(String value) {
                try {
                    JSONArray list = new JSONArray(value);
                    MmmUser[] users = new MmmUser[list.length()];
                    for (int i = 0; i < users.length; i++) {
                        users[i] = new MmmUser(list.getJSONObject(i));
                    }
                    usersAdapter.updateUsers(users, true);
                } catch (JSONException e) {
                    Timber.e("Community users unreadable: %s", e.toString());
                }
            }

            @Override
            public void onError(String value) {
                Timber.e("Community users not loaded: %s", value);
            }
        });
    }

    /** A community user's message button: the editor, addressed to that user. */
    public void sendMessageToUser(View view) {
        Object id = view.getTag(R.id.send_message_id);
        if (id != null && !id.toString().isEmpty()) {
            startActivity(new Intent(this, MessagingEditActivity.class).putExtra("TO_ID", id.toString()));
        }
    }

    @Override
    public void onBackPressed() {
        // From the intro the app goes on to the article list.
        if (getIntent().getBooleanExtra("FromSplash", false)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }
}
