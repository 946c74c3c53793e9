package cz.zenrarex.justtalk.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArraySet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Adapter.DetailListAdapter;
import cz.zenrarex.justtalk.Api.ApiFile;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;
import cz.zenrarex.justtalk.Utils.MultipartUtility;
import cz.zenrarex.justtalk.Utils.UiUtils;
import cz.zenrarex.justtalk.Utils.UserUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Profile settings screen. It loads the current user's values into the form, sends changes with
 * SAVE_SETTINGS, and uploads a new profile picture picked from the gallery under request code 618.
 */
public class SettingsActivity extends ActivityNavigation
{
    //kod zmiany zdjęcia profilowego
    private static final int PROFILE_IMAGE_CHANGE_REQUEST_CODE = 618;

    /**
        ========== onCreate ==========
            - funkcja wywoływana podczas startowania aktywności
        @param savedInstanceState
    */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //ustawienie układu
        setContentView(R.layout.activity_settings);

        // The layout is set before the base onCreate runs. Settings navigation is turned off while
        // this screen is open, and back presses are allowed.
        super.onCreate(savedInstanceState);

        //ustawienie nawigacji
        NavigationListener.ALLOW_SETTINGS_NAVIGATION = false;
        //ustawienie powrotu jako dostępny
        allowBackPress = true;

        //inicjalizacja ui
        initUI();

        //ustawienie ui ustawień
        initUISettings();
    }

    /**
        ========== initUI ==========
            - funkcja ustawiająca elementy okna
    */
    private void initUI()
    {
        //znalezienie zdjęcia profilowego
        ImageView profileImage = findViewById(R.id.settings_profile_image);

        //ustawienie zdjęcia profilowego
        loadImage(profileImage, IMAGE_TYPE_PROFILE, MainActivity.user.getProfileImage() + ".png");

        //znalezienie przycisku zmiany zdjęcia
        ImageView addProfileImage = findViewById(R.id.settings_add_profile_image);

        //ustawienie nasłuchu kliknięcia
        addProfileImage.setOnClickListener(v -> {
            //pobierz pozwolenia
            getPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, granted -> {
                //jeżeli pozwolenia nie zostały przyznane
                if(!granted)
                {
                    //wyśweitl komunikat
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.allow_storage_permissions)
                            .setPositiveButton(R.string.understood, null)
                            .show();

                    //przerwij
                    return;
                }

                //wywołaj zapytanie o zdjęcie
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PROFILE_IMAGE_CHANGE_REQUEST_CODE);
            });
        });

        //znalezienie przycisku wylogowania
        View logout = findViewById(R.id.profile_logout);

        //ustawienie nasłuchu kliknięcia
        logout.setOnClickListener(v -> {
            //pobierz widok listy
            View detailListView = getLayoutInflater().inflate(R.layout.activity_detail_list, null);

            //znajdź pole tytułu
            TextView title = detailListView.findViewById(R.id.title_settings);

            //ustawienie tytułu
            title.setText(R.string.logged_accounts);

            //ukryj pole nawigacji
            detailListView.findViewById(R.id.navigation).setVisibility(View.GONE);
            //usuń tło
            detailListView.findViewById(R.id.container).setBackground(null);

            //znajdź przycisk dodawania konta
            View addAccount = detailListView.findViewById(R.id.add_account);
            //ustawienie widoku jako widoczny
            addAccount.setVisibility(View.VISIBLE);
            //ustawienie nasłuchu kliknięcia
            addAccount.setOnClickListener(e -> logOut());

            //znalezienie listy
            RecyclerView detailList = detailListView.findViewById(R.id.detail_list);

            //ustawienie rozmieszczenia listy
            detailList.setHasFixedSize(true);
            //ustawienie menedżera elementów
            detailList.setLayoutManager(new LinearLayoutManager(this));

            //ustawienie adaptera listy
            detailList.setAdapter(new DetailListAdapter(SettingsActivity.this));

            //usawienie marginesów elementu
            detailList.setPaddingRelative(0, 0, 0, UiUtils.convertDpToPixels(15));

            //ustawienie widoczności listy
            detailList.setVisibility(View.VISIBLE);

            //stworzenie i wyświtlenie alertu
            new AlertDialog.Builder(this)
                    .setView(detailListView)
                    .create()
                    .show();
        });
    }

    /**
        ========== initUISettings ==========
            - funkcja ustawiająca komponenety formularzu
    */
    private void initUISettings()
    {
        //znalezienie pola nazwy
        EditText name = findViewById(R.id.settings_name);

        //ustawienie nazwy użytkownika
        name.setText(MainActivity.user.name == null ? "" : MainActivity.user.name);

        //znalezienie pole nazwy użytkownika
        TextView usernameEmail = findViewById(R.id.settings_username_email);

        //ustawienie tekstu
        usernameEmail.setText(MainActivity.user.username + "\n" + MainActivity.user.getEmail());

        //znalezienie pola opisu
        EditText description = findViewById(R.id.settings_description);

        //ustawienie opisu
        description.setText(MainActivity.user.getDescription());

        //znalezienie pola hasła
        EditText password = findViewById(R.id.settings_password);
        // "******" is a placeholder, not the password. The focus listener clears it, and
        // getSettingsData treats an exact "******" or an empty field as "password unchanged". A
        // new password typed as exactly those six characters is therefore not sent.
        password.setText("******");
        //ustawienie nasłuchu focusa
        password.setOnFocusChangeListener((v, hasFocus) -> {
            //jeżeli pole jest focus
            if(hasFocus)
            {
                //pole, które otrzymało focus
                EditText current = (EditText) v;

                //jeżeli ustawiona wartość to domyślne hasło
                if(current.getText().toString().equals("******"))
                {
                    //ustaw tekst jako pusty
                    current.setText("");
                }
            }
        });

        //znalezienie pola ponownego hasła
        EditText passwordAgain = findViewById(R.id.settings_password_again);
        //ustawienie wartości domslnej
        passwordAgain.setText("******");
        //ustawienie nasłuchu focusa
        passwordAgain.setOnFocusChangeListener(password.getOnFocusChangeListener());

        //znalezienie pola daty urodzenia
        final EditText birth = findViewById(R.id.settings_birth);

        //ustawienie wartości daty urodzenia
        birth.setText(MainActivity.user.getDateOfBirth());

        //ustawienie nasłuchu zmian tekstu
        birth.addTextChangedListener(new TextWatcher()
        {
            //wartość stringa przed zmianą
            String before = "";

            //funkcja wywołana przed zmianą tekstu
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                //aktualizacja wartości stringa
                before = s.toString();
            }

            //funkcja wywołana podczas zmiany tekstu
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            //funkcja wywołana po zmianie tekstu
            @Override
            public void afterTextChanged(Editable s)
            {
                //jeżeli wpisywany jest ciąg 2 lub 5 dodaj kropke
                if(before.length() < s.length() && (s.length() == 2 || s.length() == 5)) s.append(".");
                //jeżeli ciąg jest dłuższy niż 10
                if(s.length() > 10)
                {
                    //usuń dziesiąty znak
                    s.delete(9, 10);
                }

                //jeżeli ciąg nie pasuje do wyrażenia
                if(!s.toString().matches("^(0?[1-9]|[12][0-9]|3[01])\\.(0?[1-9]|1[012])\\.(?:19|20)\\d{2}$"))
                {
                    //ustaw błąd dla pola
                    birth.setError(getString(R.string.date_invalid));
                    //zmień kolor przycisku zapisywania
                    findViewById(R.id.settings_button_save).setBackgroundResource(R.drawable.settings_button_bg_red);
                    //ustawienie wartości enabled na false
                    findViewById(R.id.settings_button_save).setEnabled(false);
                }
                //przeciwny przypadek
                else
                {
                    //ustaw kolor przycisku zapisywania
                    findViewById(R.id.settings_button_save).setBackgroundResource(R.drawable.settings_button_bg);
                    //ustaw wartość enabled na true
                    findViewById(R.id.settings_button_save).setEnabled(true);
                }
            }
        });

        //znalezienie pola płci
        AppCompatSpinner gender = findViewById(R.id.settings_gender);

        //tablica wyboru płci
        String[] genders = {getString(R.string.gender_undefined), getString(R.string.gender_male), getString(R.string.gender_female), getString(R.string.gender_other)};

        //ustawienie elementu jako liste rozwijana
        ArrayAdapter<String> genderDropdownAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, genders);
        // The spinner position is both restored from getGender() and sent back as "gender". The
        // order of the genders array (undefined, male, female, other → 0..3) therefore defines the
        // stored values.
        genderDropdownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //ustawienie adaptera
        gender.setAdapter(genderDropdownAdapter);
        //ustawienie wybranej opcji
        gender.setSelection(MainActivity.user.getGender());

        //pobierz ustawienia powiadomień użytkownika
        Map<String, Boolean> notifications = MainActivity.user.getNotifications();

        //znajdź przełąnicz wiadomości
        SwitchCompat notificationMessage = findViewById(R.id.settings_notification_message);
        //ustawienie switcha zgodnie o ustawienie powiadomień
        notificationMessage.setChecked(notifications.containsKey("message") ? (boolean)notifications.get("message") : true);
        //pobierz przełąnicz komentarzy połączony
        SwitchCompat notificationCommentShare = findViewById(R.id.settings_notification_comment_share);
        //ustawienie switcha zgodnie o ustawienie powiadomień
        notificationCommentShare.setChecked(notifications.containsKey("commentShare") ? (boolean) notifications.get("commentShare") : true);
        //pobierz przełąnicz wzmianek
        SwitchCompat notificationMention = findViewById(R.id.settings_notification_mention);
        //ustawienie switcha zgodnie o ustawienie powiadomień
        notificationMention.setChecked(notifications.containsKey("mention") ? (boolean)notifications.get("mention") : true);
        //pobierz przełąnicz innych powiadomień
        SwitchCompat notificationOther = findViewById(R.id.settings_notification_other);
        //ustawienie switcha zgodnie o ustawienie powiadomień
        notificationOther.setChecked(notifications.containsKey("other") ? (boolean)notifications.get("other") : true);
    }

    /**
        ========== onPause ==========
            - funkcja wywoływana podczas stopowania aktywności
    */
    @Override
    protected void onPause()
    {
        // Passing zero suppresses the exit transition, matching how the screen is entered.
        super.onPause();

        //ustawienie animacji
        overridePendingTransition(0, 0);
    }

    /**
         ========== saveSettings ==========
            - funkcja wywoływana podczas zapisywania ustawień przez użytkownika
         @param v
    */
    public void saveSettings(View v)
    {
        // This waits up to 5 seconds for the request on the calling thread. A null map means the
        // password fields did not match, and nothing is sent. A response with status false is
        // turned into a TimeoutException with the message "Internet error", which the catch uses
        // to pick the dialog variant. Retry calls saveSettings again with the same view. After a
        // password change, every cached account whose loginSecret matches the current user is
        // removed from "userCache". The set is written with commit(), so it is on disk before
        // logOut(). Without a password change, the user is sent to the dashboard.
        try
        {
            //pobierz ustawienia użytkownika
            Map<String, String> settingsData = getSettingsData();

            //jeżeli pobieranie nie zostało powiodone
            if(settingsData == null) return;

            //zapisz ustawienia
            ApiResponse response = new ApiTask(this, ApiTaskMethod.SAVE_SETTINGS, null, new HashMap<String, String>() {{
                // All values are strings, serialized together into a single "settings" form field.
                // Example:
                // {"name":"Ann","birth":"07.03.1995","gender":"2","notifications":"true","notificationMessage":"true"}.
                put("settings", new Gson().toJson(settingsData, Map.class));
            }}).get(5, TimeUnit.SECONDS);

            //jeżeli zapytanie zawiodło
            if(!response.status)
            {
                //wyrzuć błąd
                throw new TimeoutException("Internet error");
            }

            //jeżeli uzytkownik zmienił hasło
            if(settingsData.containsKey("changePassword"))
            {
                //pobierz plik ustawień
                SharedPreferences sharedPreferences = getSharedPreferences(UserUtility.getPreferencesKey(), Context.MODE_PRIVATE);
                //pobierz lsite rejestrowanych użytkownków
                // A copy, because a set from getStringSet must not be changed: commit would see no
                // change and write nothing.
                Set<String> userCache = new HashSet<>(sharedPreferences.getStringSet("userCache", new ArraySet<>()));

                //znajdź stare ustawienia użytkownika
                Iterator<String> userIterator = userCache.iterator();

                //dopóki istnieje kolejny element
                while(userIterator.hasNext())
                {
                    //pobierz element
                    String userData = userIterator.next();
                    //pobierz obiekt użytkownika
                    User user = new Gson().fromJson(userData, User.class);

                    //jeżeli obiekt pasuje do obecnego użytkownika
                    if(MainActivity.user.loginSecret.equals(user.loginSecret))
                    {
                        //usuń
                        userIterator.remove();
                    }
                }

                //zapisz nowe ustawienia
                sharedPreferences.edit().putStringSet("userCache", userCache).commit();

                //wyloguj
                logOut();
            }
            //w przeciwnym wypadku
            else
            {
                //ustaw element nawigacji
                navigation.setSelectedItemId(R.id.navigation_dashboard);
            }
        }
        catch (ExecutionException | InterruptedException | TimeoutException e)
        {
            //wyśwetl komunikat błędu
            showInternetErrorDialog((dialog, which) -> saveSettings(v), "Internet error".equals(e.getMessage()));

            //wyślij raport
            errorReport(e);
        }
    }

    /**
        ========== getSettingsData ==========
            - funkkcja zwracająca ustawienia użytkownika
    */
    private Map<String, String> getSettingsData()
    {
        //mapa konfiguracji
        final Map<String, String> settingsData = new HashMap<>();

        //właściwości
        settingsData.put("name", ((EditText)findViewById(R.id.settings_name)).getText().toString());
        // Name and description are sent as typed, even when empty.
        settingsData.put("description", ((EditText)findViewById(R.id.settings_description)).getText().toString());
        // Birth is sent as typed. Its watcher inserts "." when the text grows to length 2 or 5.
        // Above 10 characters it deletes the character at index 9. It disables the save button
        // unless the text matches dd.mm.yyyy with a 19xx or 20xx year, e.g. "07.03.1995";
        // "7.3.1995" also passes.
        settingsData.put("birth", ((EditText)findViewById(R.id.settings_birth)).getText().toString());
        // The position is sent as a string, e.g. "2" for the third entry.
        settingsData.put("gender", ((AppCompatSpinner) findViewById(R.id.settings_gender)).getSelectedItemPosition() + "");

        //nowe hasło użytkownika
        final EditText thisPassword = findViewById(R.id.settings_password);
        //jeżeli hasło zostało zmienione
        if(!thisPassword.getText().toString().equals("******") && !thisPassword.getText().toString().isEmpty())
        {
            //jeżeli powtórzone hasło użytkonika jest inne niż to
            if(!thisPassword.getText().toString().equals(((EditText)findViewById(R.id.settings_password_again)).getText().toString()))
            {
                //ustaw wartość błędu
                thisPassword.setError(getString(R.string.error_passwords_donot_match));
                //ustaw focus na polu
                thisPassword.requestFocus();
                //przerwij
                return null;
            }

            //hasło użytkonika
            final String newPassword = thisPassword.getText().toString();
            //ustaw nowe hasło w mapie
            settingsData.put("changePassword", EncryptionUtility.sha256(newPassword));
            //zakoduj klucz prywatny nowym hasłem
            settingsData.put("privateKey", EncryptionUtility.getEncodedPrivateKey(newPassword, MainActivity.user.getPrivateKey()));
        }

        //powiadomienia użytkonika
        {
            // "notifications" is always "true". Each specific flag is added only when its switch
            // is on, so a missing key means off. On load, a missing key shows the switch as on.
            settingsData.put("notifications", "true");
            //jeżeli włączone są powiadomienia o wiadomościach
            if(((SwitchCompat) findViewById(R.id.settings_notification_message)).isChecked())
            {
                //ustawienie powiadomień o wiadomości
                settingsData.put("notificationMessage", "true");
            }

            //jeżeli włączone są powiadomienia o komentarzach
            if(((SwitchCompat) findViewById(R.id.settings_notification_comment_share)).isChecked())
            {
                //ustawienie powiadomień o komentarzach
                settingsData.put("notificationCommentShare", "true");
            }

            //jeżeli włączone są powiadomienia o wzmianach
            if(((SwitchCompat) findViewById(R.id.settings_notification_mention)).isChecked())
            {
                //ustaw powiadomienia o wzmiankach
                settingsData.put("notificationMention", "true");
            }

            //jeżeli włączone są inne powiadomienia
            if(((SwitchCompat) findViewById(R.id.settings_notification_other)).isChecked())
            {
                //ustaw inne powiadomienia
                settingsData.put("notificationOther", "true");
            }
        }

        //zwróc mapę ustawień
        return settingsData;
    }

    /**
        ========== onActivityResult ==========
            - funkcja za obsługę powrotu w inne aktywności
        @param requestCode
        @param resultCode
        @param data
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result for request 618 that carries data is handled. Anything else is
        // ignored after the base call.
        super.onActivityResult(requestCode, resultCode, data);

        //jeżeli żądanie zostało ustawne na 618 dla zmiany zdjęcia profilowego i zostało poprawnie wykane
        //jeżeli dane powrotu istnieją
        if(requestCode == PROFILE_IMAGE_CHANGE_REQUEST_CODE && resultCode == RESULT_OK && data != null)
        {
            //dane pliku zdjęcia użytkonika
            byte[] fileData;
            //zapamiętana bitmapa
            Bitmap decodedBitmap;

            {
                //zczytaj dane ze zwróconego pliku
                final Uri uri = data.getData();

                //jeżeli ścieżka nie istnieje
                if(uri == null) return;

                // An unreadable stream or undecodable image ends the method here, with no request
                // and no message to the user.
                try
                {
                    //stwórz bitmape z zwróconego pliku
                    InputStream stream = getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();

                    //jeżeli bitmapa nie istnieje
                    if(bitmap == null)
                    {
                        // decodeStream returns null for data it cannot decode. Turning that into
                        // an IOException sends it to the same early return as read failures.
                        throw new IOException("Invalid file (could not read)");
                    }

                    //skalowanie bitmapy do wysokości 512
                    final float xy = 512f / bitmap.getHeight();
                    // The same factor on both axes scales the height to 512 and keeps the aspect
                    // ratio. For example, 3000×4000 gives a factor of 0.128 and a result of
                    // 384×512. A 256-pixel-tall image gets a factor of 2, so it is enlarged.
                    Matrix matrix = new Matrix();
                    // postScale applies the factor to both axes around the origin, which is what
                    // createBitmap needs to resize without cropping.
                    matrix.postScale(xy, xy);

                    // With filter set to false, resampling skips bilinear filtering. Changing it
                    // to true gives smoother edges when shrinking large photos.
                    decodedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                    //pobierz dane z pliku
                    fileData = MultipartUtility.readToBytes(decodedBitmap);
                }
                catch (IOException e)
                {
                    // Failures are only printed to the log. The picture stays unchanged.
                    e.printStackTrace();
                    // Returning here skips the upload, so no partial data is sent.
                    return;
                }
            }

            //jeżeli dane pliku są puste
            if(fileData.length == 0)
            {
                //przerwij
                return;
            }

            //zapisz ustawienia
            HashMap<String, String> settings = new HashMap<String, String>(){
                {
                    //ustwaienie profilowego
                    put("settings", "{" + "\"profileImage\":true" + "}");
                }
            };

            //zapisz dane pliku
            HashMap<String, ApiFile> files = new HashMap<String, ApiFile>(){
                {
                    //ustaw obiekt pliku z danymi
                    put("profileImage", new ApiFile("profileImage", fileData));
                }
            };

            //wykonaj żądanie zapisu ustawień
            new ApiTask(this, ApiTaskMethod.SAVE_SETTINGS, response -> {
                // The callback may run off the main thread, so the view is updated via
                // runOnUiThread. It shows the locally scaled bitmap, not an image read back from
                // the server, and only once the server has saved it.
                runOnUiThread(() -> {
                    if(!response.status) return;

                    //znajdź widok zdjęcia użytkonika
                    ImageView imageView = findViewById(R.id.settings_profile_image);

                    //ustaw zdjęcie
                    imageView.setImageBitmap(decodedBitmap);
                });
            }, settings, files);
        }
    }
}
