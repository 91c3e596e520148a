/*
 * Lets the user edit the companion's name, age, speech toggle and avatar, all kept in the default
 * SharedPreferences, but only after an in-app upgrade. onCreate fills the fields from saved
 * preferences and starts the billing processor. Picking an avatar goes through an image chooser,
 * whose result arrives in onActivityResult. Saving from the menu checks the "unlock" preference:
 * if it is set, the input is validated and written; if not, an upgrade dialog offers a purchase or
 * a restore. The billing callbacks set "unlock" after a purchase, and onDestroy releases the
 * processor.
 */
package svg.krazeapps.com.smartvirtualgirlfriend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CustomizeActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    EditText txtName;
    EditText txtAge;
    ToggleButton toggleSpeech;
    ImageButton imgAvatar;

    /**
     * Set when an avatar is picked or the form is reset. Only then does save touch avatar_data, so
     * an unchanged avatar keeps its stored image.
     */
    Boolean imageChanged=false;

    /**
     * Content URI of the picked image. It is null after a reset, which save turns into an empty
     * avatar_data.
     */
    Uri avatarUri;

    /**
     * Request code that onActivityResult matches to tell the image chooser's result apart from
     * others.
     */
    public static final int PICK_IMAGE=1;

    /**
     * Created and initialized in onCreate and released in onDestroy. Purchase and restore both go
     * through it.
     */
    BillingProcessor bp;
    /**
     * Product ID used both to start a purchase and to look up its transaction on restore.
     */
    String product_id="svg.krazeapps.com.smartvirtualgirlfriend.upgrade";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);

        // The billing processor is set up before the views, so it exists by the time any menu
        // action or activity result uses it.
        bp=BillingProcessor.newBillingProcessor(this,Constant.IN_APP_LICENSE_KEY,this);
        bp.initialize();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Customize");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        txtName=findViewById(R.id.txtName);
        // Each field shows its saved value, or a default when nothing has been saved yet. Reset
        // uses the same defaults.
        txtName.setText(sharedPreferences.getString("name","Veronica"));

        txtAge=findViewById(R.id.txtAge);
        txtAge.setText(sharedPreferences.getString("age","26"));

        toggleSpeech=findViewById(R.id.toogleSwitch);
        toggleSpeech.setChecked(sharedPreferences.getBoolean("speech",false));

        imgAvatar=findViewById(R.id.imgAvatar);
        // Opens a chooser for any image type. The picked URI comes back in onActivityResult under
        // PICK_IMAGE.
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,"Select Avatar"),PICK_IMAGE);
            }
        });

        // avatar_data holds a Base64 JPEG. An empty value means no custom avatar, either never set
        // or cleared by reset, and the bundled drawable is shown instead.
        String avatar_data=sharedPreferences.getString("avatar_data","");
        if (!avatar_data.equalsIgnoreCase("")){
            byte[] decodedString = Base64.decode(avatar_data, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imgAvatar.setImageBitmap(decodedByte);
        }else{
            imgAvatar.setImageURI(Uri.parse("android.resource://svg.krazeapps.com.smartvirtualgirlfriend/drawable/chat_other"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_customize, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id=item.getItemId();

        if (id==R.id.action_save){
            //save button was selected

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Save is gated on this flag, which only the purchase callback writes.
            boolean isUpgraded=sharedPreferences.getBoolean("unlock",false);

            if (isUpgraded) { // Unlock purchase exists in device
                // Name and age are trimmed before the check, so input of only spaces counts as
                // empty.
                if (txtName.getText().toString().trim().length() == 0) {
                    new MaterialDialog.Builder(this)
                            .title("Error: No name")
                            .content("Please enter a name.")
                            .positiveText("OK").show();
                } else if (txtAge.getText().toString().trim().length() == 0) {
                    new MaterialDialog.Builder(this)
                            .title("Error: No age")
                            .content("Please enter an age.")
                            .positiveText("OK").show();
                } else {
                    // Stays 0 if parsing fails, so non-numeric text falls through to the
                    // invalid-age dialog. For example, "abc" gives 0 and fails, "126" fails the
                    // upper bound, and "26" passes.
                    int age = 0;

                    try {
                        age = Integer.parseInt(txtAge.getText().toString().trim());
                    } catch (NumberFormatException nfe) {
                        System.out.println("Could not parse " + nfe);
                    }

                    if (age > 0 && age <= 125) {
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putString("name", txtName.getText().toString().trim());
                        // The trimmed text is stored rather than the parsed int, so "026" is kept
                        // as typed.
                        edit.putString("age", txtAge.getText().toString().trim());
                        edit.putBoolean("speech", toggleSpeech.isChecked());

                        // Without a new pick or a reset, avatar_data is left untouched.
                        if (imageChanged) {
                            if (avatarUri == null) {
                                edit.putString("avatar_data", "");
                            } else {
                                try {
                                    // The picked image is re-encoded as full-quality JPEG and
                                    // stored as Base64 text, the form onCreate decodes.
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), avatarUri);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    byte[] imageBytes = baos.toByteArray();

                                    String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                                    edit.putString("avatar_data", encodedImage);
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                    new MaterialDialog.Builder(this)
                                            .title("Error: No avatar")
                                            .content("The picked image could not be read. Please pick it again.")
                                            .positiveText("OK").show();
                                    // Returning early skips commit and finish. Nothing from this
                                    // save is stored, and the screen stays open for another pick.
                                    return true;
                                }
                            }
                        }

                        // commit writes synchronously, so the values are on disk before finish
                        // returns to the previous screen.
                        edit.commit();
                        finish();
                    } else {
                        new MaterialDialog.Builder(this)
                                .title("Error: Invalid age")
                                .content("Please enter a valid age.")
                                .positiveText("OK").show();
                    }
                }
            }else{

                // Without the unlock flag nothing is saved. The dialog instead offers a purchase
                // or a restore of an earlier one.
                new MaterialDialog.Builder(this)
                        .title("\uD83D\uDC96\uFE0F Upgrade \uD83D\uDC96")
                        .content("When you upgrade, you will be able to customize your girlfriend! \uD83D\uDC71\u200D")
                        .positiveText("Upgrade now!")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                bp.purchase(CustomizeActivity.this,product_id);
                            }
                        })
                        .negativeText("Restore Purchase")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                restorePurchase();
                            }
                        })
                        .neutralText("Cancel")
                        .show();


            }

        }else if (id==R.id.action_reset){
            //reset button was selected
            txtName.setText("Veronica");
            txtAge.setText("26");
            toggleSpeech.setChecked(false);
            imgAvatar.setImageURI(Uri.parse("android.resource://svg.krazeapps.com.smartvirtualgirlfriend/drawable/chat_other"));
            // Reset only changes the form; nothing is written until save. There, a null avatarUri
            // with imageChanged set clears avatar_data, so the default avatar comes back on the
            // next open.
            avatarUri=null;
            imageChanged=true;
        }else{
            // Any other item, including the home/up button enabled in onCreate, closes the screen
            // without saving.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads owned purchases from Google Play. If the load succeeds and a transaction exists for
     * product_id, it takes the same path as a fresh purchase, so the unlock flag gets set.
     */
    void restorePurchase(){
        boolean restorable=bp.loadOwnedPurchasesFromGoogle();
        if (restorable){
            TransactionDetails details= bp.getPurchaseTransactionDetails(product_id);
            if (details!= null){
                onProductPurchased(product_id,details);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        // Pass on the activity result to the helper for handling

        if (!bp.handleActivityResult(requestCode,resultCode,data)){
            super.onActivityResult(requestCode,resultCode,data);
        }

        // This check runs whether or not billing handled the result. Only PICK_IMAGE with
        // RESULT_OK updates the avatar.
        if (requestCode==PICK_IMAGE && resultCode== RESULT_OK){
            avatarUri=data.getData();
            // The preview changes at once, but the image is only read and stored when a save
            // succeeds.
            imgAvatar.setImageURI(avatarUri);
            imageChanged=true;
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Unlock is written inside the OK callback, so the flag is set once the user confirms this
        // dialog. Both a new purchase and a restore end here.
        new MaterialDialog.Builder(this)
                .title("\uD83D\uDC96\uFE0F Upgrade \uD83D\uDC96\uFE0F")
                .content("Thank you! You may now customize your girlfriend! \uD83D\uDC87\u200D")
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putBoolean("unlock",true);
                        edit.commit();
                    }
                }).show();
    }

    @Override
    public void onBillingError(int errorCode, Throwable throwable) {
        // An already-owned error leads to a restore, which ends in onProductPurchased. Every other
        // error code gets a generic retry message.
        if (errorCode==Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
            new MaterialDialog.Builder(this)
                    .title("Already Upgraded")
                    .content("You already upgraded before. Your upgrade will be restored.")
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            restorePurchase();
                        }
                    })
                    .show();
        } else {
            new MaterialDialog.Builder(this)
                    .title("Could not complete purchase")
                    .content("The purchase could not be completed. Please try again.")
                    .positiveText("OK").show();
        }
    }

    /**
     * No work hangs on these callbacks. A restore is started only through restorePurchase, from a
     * dialog button.
     */
    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onDestroy() {
        // Releases the processor that onCreate initialized, before the activity itself is torn
        // down.
        if (bp!=null){
            bp.release();
        }
        super.onDestroy();
    }
}
