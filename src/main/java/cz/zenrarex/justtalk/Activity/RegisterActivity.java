package cz.zenrarex.justtalk.Activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;
import cz.zenrarex.justtalk.Utils.IntegerFunction;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

/**
 * Registration screen. Validates username, email and password, then builds a REGISTER request that
 * sends a freshly generated key pair along with the account data.
 */
public class RegisterActivity extends ActivityAuth
{
    /**
         ========== onCreate ==========
         - funkcja wywoływana po uruchomieniu aktywności
    */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //usawienie pliku rozmieszczenia
        setContentView(R.layout.activity_register);

        // The layout is set before the base onCreate runs, so any view lookups made during the
        // base setup find this screen's views.
        super.onCreate(savedInstanceState);

        //wybranie przycisku rejestracji
        View registerButton = findViewById(R.id.register_button);

        //ustawienie nasłuchu
        registerButton.setOnClickListener(v -> attemptAuth());

        //zapisanie formularzu rejestracji
        authForm = findViewById(R.id.register_form);

        //wybranie tekstu zawierającego regulamin
        TextView tcs = findViewById(R.id.terms_conditions);

        //ustawienie kliknięcia na linki
        tcs.setMovementMethod(LinkMovementMethod.getInstance());

        //ustawienie sformatowanego tekstu
        tcs.setText(Html.fromHtml(getString(R.string.terms_conditions)
                .replace("&lt;","<")
                .replace("&gt;",">")
        ));
    }

    /**
        ========== getAuthTaskSetup ==========
            - funkcja ustawiająca zadanie rejestracji
    */
    @Override
    protected InitTaskSetup getAuthTaskSetup()
    {
        //wygenerowanie kluczy
        KeyPair keys = EncryptionUtility.generateKeys();

        //wybierz element pola nazwa użytkonika
        TextView username = findViewById(R.id.username);

        //wybierz element pola hasła
        TextView password = findViewById(R.id.password);

        //wybierz element pola email
        TextView email = findViewById(R.id.email);

        //zwrócona zadanie rejestracji
        return new InitTaskSetup(new HashMap<>()
        {{
            //zapisz dane użytkownika
            put("username", username.getText().toString());
            // Only the SHA-256 hash of the password goes into the request. The plain text is used
            // below to encode the private key.
            put("password", EncryptionUtility.sha256(password.getText().toString()));
            put("email", email.getText().toString());
            put("publicKey", EncryptionUtility.parsePublicKeyToString(null, keys.getPublic()));
            // A new key pair is generated on every attempt. The private key is encoded with the
            // plain password, so a later password change has to re-encode it with the new one, as
            // the settings screen does.
            put("privateKey", EncryptionUtility.getEncodedPrivateKey(password.getText().toString(), keys.getPrivate()));
        }}, ApiTaskMethod.REGISTER, "");
    }

    /**
        ========== getValidators ==========
            - mapa walidatorów w formularzu rejestracji
    */
    @Override
    protected Map<Integer, IntegerFunction<TextView>> getValidators()
    {
        // Each field id maps to a check that returns -1 when the field is valid, or else the id of
        // an error string. A mismatch with the repeated password is only checked once the password
        // passes isPasswordValid, and it is reported on the password field.
        return new HashMap<Integer, IntegerFunction<TextView>>()
        {{
            //walidator nazwy użytkonika
            put(R.id.username, username -> isUsernameValid(username) ? -1 : R.string.error_invalid_username);

            //walidator emaila
            put(R.id.email, email -> isEmailValid(email) ? -1 : R.string.error_invalid_email);

            //walidator hasła
            put(R.id.password, password -> {
                //wybierz pole powtórzonego hasła
                TextView passwordAgain = findViewById(R.id.password_again);

                //jeżeli hasło jest poprawne
                if(isPasswordValid(password))
                {
                    //jeżeli pola hasła są równe
                    return passwordAgain.getText().toString().equals(password.getText().toString()) ? -1 : R.string.error_passwords_donot_match;
                }
                //zwrócona błędu
                else return R.string.error_invalid_password;
            });
        }};
    }
}
