package cz.zenrarex.justtalk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;

import cz.zenrarex.justtalk.Adapter.SearchAdapter;
import cz.zenrarex.justtalk.Adapter.VoiceListAdapter;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Voice;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tag screen with two modes. Without a "confirmTags" extra, it browses tags. Confirming switches
 * to a voice list for the selected tags, fetched with GET_TAG. With that extra, it works as a
 * picker: the list is returned under "tags" with RESULT_OK, and the open-search button is hidden.
 */
public class TagActivity extends ActivityNavigation
{
    //obiekt adaptera szukajki
    private SearchAdapter adapter;
    //wybrane tagi użytkownika
    public ArrayList<String> selectedTags = new ArrayList<>();
    //potencjalna lista
    private int listViewId = R.id.search_list;

    /**
        ========== onCreate  ==========
            - funkcja wywoływana podczas aktywności aplikacji
        @param savedInstanceState
    */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //ustawienie layoutu aplikacji
        setContentView(R.layout.activity_tags);

        // The layout is set before the base onCreate runs.
        super.onCreate(savedInstanceState);

        //jeżeli zostanie wybrane pole szukajki
        View openSearch = findViewById(R.id.open_search);
        // Opens the user search screen without the "selectingUsers" extra, so it only shows
        // results.
        openSearch.setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));

        //znalezienie pola wyszukiwania
        EditText searchField = findViewById(R.id.search_field);
        // Every edit starts a new search with the whole field text. The adapter is assigned below,
        // before any user edit can fire this.
        searchField.addTextChangedListener(new TextWatcher() {
            //funkcja wywołana przed zmianą tekstu
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            //funkcja wywołana podczas zmiany tekstu
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //rozpocznij wyszukiwanie dla nowego tekstu
                adapter.startSearch(searchField.getText().toString());
            }

            //funkcja wywołana po zmianie tekstu
            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        //znalezienie listy wyników wyszukiwania
        RecyclerView searchResultView = findViewById(R.id.search_list);

        //ustawienie listy jako niezmienna
        searchResultView.setHasFixedSize(true);
        //utworzenie menedżeru rozmieszenia
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        // Tags are laid out left to right and wrap onto new lines.
        layoutManager.setFlexDirection(FlexDirection.ROW);
        // Each wrapped line of tags is centered horizontally.
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        // This replaces the linear layout used elsewhere, so results show as flowing chips instead
        // of a vertical list.
        searchResultView.setLayoutManager(layoutManager);

        //ustawienie adaptera
        searchResultView.setAdapter(adapter = new SearchAdapter(this, null, ApiTaskMethod.GET_TAGS));

        //rozpoczęcie wyszukiwania
        adapter.startSearch("");

        //jeżeli paramtery są puste lub nie istnieje parametr confirmTags
        if(getIntent() == null || !getIntent().hasExtra("confirmTags"))
        {
            //schowaj przycisk zatwierdź
            findViewById(R.id.confirm_tags).setVisibility(View.GONE);
            //ustaw reakcje na kliknięcie
            findViewById(R.id.confirm_tags).setOnClickListener(v -> {
                //jeżeli lista wybranych tagów jest pusta
                if(selectedTags.size() == 0) return;

                //włącz animacje
                toggleGif(true);

                // From here on, getListView returns the voice list instead of the tag results.
                // Only the first selected tag is shown as the label, but getInitTaskSetup sends
                // all of selectedTags as a JSON array, e.g. ["rock","jazz"]. Nothing happens while
                // no tag is selected.
                listViewId = R.id.voice_list;

                //znajdź napis wybranego tagu
                TextView textTag = findViewById(R.id.voice_tag);
                //ustaw tag
                textTag.setText(selectedTags.get(0));

                //ukryj pole szuakchą
                findViewById(R.id.search_field).setVisibility(View.GONE);
                //ukryj przycisk zatwierdzenia
                findViewById(R.id.confirm_tags).setVisibility(View.GONE);
                //pokaż wybrane pola
                findViewById(R.id.selected_tags).setVisibility(View.VISIBLE);
                //pokaż pola powrotu
                findViewById(R.id.tag_back).setVisibility(View.VISIBLE);

                //ustaw jako tryb play
                initSpotifyMode();

                //znalezienie listy nagrań
                RecyclerView voiceList = findViewById(R.id.voice_list);
                // The voice list starts empty. addItemsToAdapter fills it from the GET_TAG
                // response after initTask runs.
                voiceList.setVisibility(View.VISIBLE);

                //ustawienie listy jako niezmienna
                voiceList.setHasFixedSize(true);
                //ustawienie menedżera rozmieszczenia
                voiceList.setLayoutManager(new LinearLayoutManager(this));
                //ustawienie adaptera listy nagrań
                voiceList.setAdapter(new VoiceListAdapter(new ArrayList<>(), this));

                //zainicjalizuj
                initTask();
            });

            //jeżeli nastąpi kliknięcie na cofnięcie
            findViewById(R.id.tag_back).setOnClickListener(v -> navigationListener.action(R.id.navigation_search));
        }
        //w przeciwnym przypadku
        else
        {
            //zezwól na na wciśnieciem powrotu
            allowBackPress = true;

            //ustawienie tagów
            selectedTags = getIntent().getStringArrayListExtra("confirmTags");

            //jeżeli tagi są puste
            if(selectedTags == null)
            {
                //ustaw pustą listę tagów
                selectedTags = new ArrayList<>();
            }

            //jeżeli konfirmacja
            findViewById(R.id.confirm_tags).setOnClickListener(v -> {
                //wysłanie tagów
                Intent data = new Intent();
                // Returns selectedTags, which starts as the list passed in "confirmTags", or as an
                // empty list when that extra was null.
                data.putStringArrayListExtra("tags", selectedTags);

                //ustawienie wyniku
                setResult(RESULT_OK, data);

                //ukryj klawiationre
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(R.id.search_field).getWindowToken(), 0);

                //zakończ aktywność
                finish();
            });

            //zatwierdzenie formularza
            searchField.setOnEditorActionListener((v, actionId, event) -> {
                //jeżeli akcja klawiatury to zatwierdzenie
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    //wykonaj kliknięcie akcji
                    findViewById(R.id.confirm_tags).callOnClick();

                    //zakończ działaniem
                    return true;
                }

                //w przeciwnym wypadku przerwij
                return false;
            });

            //schowaj przycisk wyszukiwania
            findViewById(R.id.open_search).setVisibility(View.GONE);
        }
    }

    /**
        ========== onBackPressed ==========
    */
    @Override
    public void onBackPressed()
    {
        //jeżeli wyświetlanie są akcje wyszukiwania
        if(findViewById(R.id.tag_back).getVisibility() == View.VISIBLE)
        {
            //wykonaj kliknięcie powrotu
            findViewById(R.id.tag_back).callOnClick();
        }
        //w przeciwnym wypadku
        else
        {
            // In the voice list view, tag_back is visible. In that case a back press triggers its
            // handler, which navigates back to search, instead of closing the activity.
            super.onBackPressed();
        }
    }

    /**
     * =========== getListView ===========
        - funkcja zwracająca widok listy na górze
     */
    @Override
    protected View getListView()
    {
        //zwraca widok listy nagrań
        return findViewById(listViewId);
    }

    /**
     * =========== addItemsToAdapter ===========
        - funkcja dodająca kolejne elementy do adaptera listy
     */
    @Override
    protected void addItemsToAdapter(ApiResponse response)
    {
        //pobierz adapter, nagrań
        VoiceListAdapter adapter = (VoiceListAdapter) ((RecyclerView)findViewById(R.id.voice_list)).getAdapter();

        //jeżeli adapter nie istnieje lub nie posiada przypisanych nagrań
        if(adapter == null || adapter.voices == null) return;

        //jeżeli odpowiedź jest null
        if(response == null)
        {
            //wyczyść listę nagrań
            adapter.voices.clear();
            // A null response empties the list and returns before the pulsator check.
            adapter.notifyDataSetChanged();
            return;
        }

        //jeżeli odpowiedź nie posiada danych
        if(!response.data.containsKey("voices"))
        {
            //sprawdź czy istnieją nagrania
            adapter.error = adapter.voices.size() == 0;
        }
        //w przeciwnym wypadku
        else
        {
            //dla każdej nagrania w zwróconych danych
            for(Map<String, Object> voice : (List<Map<String, Object>>) response.data.get("voices"))
            {
                //dodaj nowe nagranie do listy
                adapter.voices.add(new Voice(voice));
            }
        }

        //jeżeli nie wystąpił błąd
        if(!adapter.error)
        {
            //znajdź animację wczytywania
            View pulsator = findViewById(R.id.pulsator);
            // error is set only when the response has no "voices" key and the list is still empty.
            // A response with voices leaves the previous value unchanged.
            pulsator.setVisibility(View.VISIBLE);
        }

        //aktualiziuj dane
        adapter.notifyDataSetChanged();
    }

    /**
     * =========== getInitTaskSetup ===========
        - funkcja zwracająca obiekt setupu inicjalizującego api task
        @return {InitTaskSetup} obiekt setupu api task
    */
    @Override
    protected InitTaskSetup getInitTaskSetup()
    {
        //zwróc utworzony obiekt setupu
        return new InitTaskSetup(new HashMap<String, String>() {
            //wysłane elementy
            {
                //wysłanie listy tagów
                put("tags", new Gson().toJson(selectedTags));
            }
        }, ApiTaskMethod.GET_TAG, null);
    }
}
