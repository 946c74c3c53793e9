package cz.zenrarex.justtalk.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Adapter.SearchAdapter;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import java.util.ArrayList;

/**
 * Search screen. When started with a "selectingUsers" extra, it works as a picker. The add button
 * returns the usernames in selectedUsers under "users" with RESULT_OK. Without that extra, it only
 * shows results.
 */
public class SearchActivity extends Activity
{
    //adapter wyników wyszukiwarki
    private SearchAdapter adapter;
    //czy wybierane są użytkonicy
    public boolean selectingUsers = false;
    //lista wybranych użytkowników
    public ArrayList<User> selectedUsers = new ArrayList<>();
    //lista użytkowników w opcjach
    public ArrayList<String> initialUsers = new ArrayList<>();

    /**
        ========== onCreate ==========
            - funkcja wywoływana po uruchomieniu aktywności
        @param savedInstanceState
    */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //ustawienie układu i wyłączenie animacji
        setContentView(R.layout.activity_search);
        // Passing zero for both animations makes the screen appear without a transition, and
        // onPause does the same for leaving.
        overridePendingTransition(0, 0);

        // The layout is set before the base onCreate runs, so view lookups made there see this
        // screen's views. The presence of the "selectingUsers" extra turns on picking mode even if
        // its list is null. A null list is replaced by an empty one below.
        super.onCreate(savedInstanceState);

        //usawienie czy aplikacja działa w trybie zaznaczania użytkowników
        selectingUsers = getIntent() != null && getIntent().hasExtra("selectingUsers");

        //jeżeli zaznaczane są użytkonicu
        if(selectingUsers)
        {
            //zapisanie wybranych użytkowników
            initialUsers = getIntent().getStringArrayListExtra("selectingUsers");

            //jeżeli użytkwnicy są puści
            if(initialUsers == null)
            {
                //ustawion listę jako pustą
                initialUsers = new ArrayList<>();
            }

            //znalezienie przycisku potwierdzenia
            AppCompatButton addButton = findViewById(R.id.add_button);

            //ustawienie nasłuchu kliknięcia
            addButton.setOnClickListener(v -> {
                //zapisanie punktu przecięcia
                Intent data = new Intent();

                //lista nazw użytkowników
                ArrayList<String> usernames = new ArrayList<>();

                //dla każdego wybranego użytkownika
                for(User selectedUser : selectedUsers)
                {
                    //dodaj nazwę użytkownika do listy
                    usernames.add(selectedUser.username);
                }

                //dodanie listy użytkowników do punktu przecięcia
                data.putStringArrayListExtra("users", usernames);

                //ustawienie wyniku
                setResult(RESULT_OK, data);

                //zamknięcie aktywności
                finish();
            });
        }

        //wybierz pole wyszukiwania
        EditText searchField = findViewById(R.id.search_field);

        //ustawienie nasluchu zmian tekstu
        searchField.addTextChangedListener(new TextWatcher()
        {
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

        //ustawienie lisuty na nie zmienną
        searchResultView.setHasFixedSize(true);
        //ustawienie menedżera rozmieszenia
        searchResultView.setLayoutManager(new LinearLayoutManager(this));

        //ustawienie adaptera
        searchResultView.setAdapter(adapter = new SearchAdapter(this));

        //rozpoczęcie wyszukiwania
        adapter.startSearch("");

        //znalezienie pola drugiej kolumny
        View recordLabel = findViewById(R.id.record_label);

        //usunięcie górnego marginesu
        ((ViewGroup.MarginLayoutParams)recordLabel.getLayoutParams()).topMargin = 0;

        //jeżeli system jest android 11 lub wyższy
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            //dopasuj okno do pasków systemowych
            getWindow().setDecorFitsSystemWindows(true);
        }
        //jeżeli jest niższy
        else
        {
            //wyczyść flage
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
        ========== onPause ==========
            - funkcja wywoływana podczas stopowania aktywności
    */
    @Override
    protected void onPause()
    {
        // Clearing the transition here also suppresses the exit animation when this screen is
        // left.
        super.onPause();

        //usuń animacje
        overridePendingTransition(0, 0);
    }

    /**
        ========== getListView ==========
            - funxkja zwracająca referencję do listy
    */
    @Override
    protected View getListView()
    {
        // Returns the same RecyclerView the SearchAdapter is attached to in onCreate.
        return findViewById(R.id.search_list);
    }
}
