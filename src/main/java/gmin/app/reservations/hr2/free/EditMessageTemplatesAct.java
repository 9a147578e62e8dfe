/*
 * Edits one of five stored message templates, chosen by the integer "md" extra, and saves it back
 * to ConfigStore. onCreate maps the type to a title and a config key, wires save, cancel and the
 * placeholder buttons, then loads the current template into the editor. The save listener writes
 * the trimmed text under the same key and finishes. The type-to-key mapping appears in both the
 * save listener and the load step, and the two must stay in step.
 */
package gmin.app.reservations.hr2.free;

import app.data.ConfigStore;
import app.data.PanelAnimator;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

public class EditMessageTemplatesAct extends Activity {

    /**
     * Created only once a valid type is known; read when the template is loaded and written on
     * save.
     */
    private ConfigStore templateStore;
    /**
     * 0 selects the email template, 2 the sms template, and 1, 3 and 4 the sms1, sms2 and sms3
     * templates; -1 means the extra was missing.
     */
    private int messageType;
    private PanelAnimator adBanner;

    Activity activity = this;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyThemeWithDefault(activity);

        // start activity. Frameless
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_msgtemplate_layout);

        // parameters
        messageType = getIntent().getIntExtra("md", -1);
        // Without a type, nothing is wired and no template is loaded, so the buttons do nothing.
        if (messageType == -1) {
            return;
        }

        // store
        templateStore = new ConfigStore(activity);

        // save
        ImageButton save = (ImageButton)findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (((EditText)findViewById(R.id.emsgtmpl)).getText().toString() == null) return;

                // An empty editor is ignored and the screen stays open; text made only of spaces
                // passes this check and is saved as an empty string after trimming.
                if (((EditText)findViewById(R.id.emsgtmpl)).getText().toString().isEmpty()) return;

                // The OK result is set before the type is checked; for a type outside 0 to 4, the
                // listener returns without saving or finishing.
                setResult(RESULT_OK);
                if (messageType == 2) {
                    templateStore.setValue(activity.getString(R.string.sms_template_type), ((EditText)findViewById(R.id.emsgtmpl)).getText().toString().trim());
                } else if (messageType == 0) {
                    templateStore.setValue(activity.getString(R.string.email_template_type), ((EditText)findViewById(R.id.emsgtmpl)).getText().toString().trim());
                } else if (messageType == 1) {
                    templateStore.setValue(activity.getString(R.string.sms1_template_type), ((EditText)findViewById(R.id.emsgtmpl)).getText().toString().trim());
                } else if (messageType == 3) {
                    templateStore.setValue(activity.getString(R.string.sms2_template_type), ((EditText)findViewById(R.id.emsgtmpl)).getText().toString().trim());
                } else if (messageType == 4) {
                    templateStore.setValue(activity.getString(R.string.sms3_template_type), ((EditText)findViewById(R.id.emsgtmpl)).getText().toString().trim());
                } else {
                    return;
                }

                finish();
            }
        });

        // cancel
        ImageButton cancel = (ImageButton)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel reports RESULT_CANCELED and leaves the stored template unchanged.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // headline
        if (messageType == 2) {
            ((TextView)findViewById(R.id.title)).setText(activity.getString(R.string.etmsg));
        } else if (messageType == 0) {
            ((TextView)findViewById(R.id.title)).setText(activity.getString(R.string.eetmsg));
            ((TableRow)findViewById(R.id.rowt)).setVisibility(View.GONE);
            ((TableRow)findViewById(R.id.rowx)).setVisibility(View.GONE);
        } else if (messageType == 1) {
            ((TextView)findViewById(R.id.title)).setText(activity.getString(R.string.e1etmsg));
        } else if (messageType == 3) {
            ((TextView)findViewById(R.id.title)).setText(activity.getString(R.string.e2etmsg));
        } else if (messageType == 4) {
            ((TextView)findViewById(R.id.title)).setText(activity.getString(R.string.e3etmsg));
        }

        // placeholder buttons insert their text at the cursor
        ((Button)findViewById(R.id.buse)).setOnClickListener(new View.OnClickListener() {
            // Each placeholder button inserts its string resource, padded with one space on each
            // side, at the selection start; with text selected, the insert goes before the
            // selection instead of replacing it.
            public void onClick(View v) {
                ((EditText)findViewById(R.id.emsgtmpl)).getText().insert(((EditText)findViewById(R.id.emsgtmpl)).getSelectionStart(),
                        " "+activity.getString(R.string.fam)+" ");
            }
        });

        ((Button)findViewById(R.id.busg)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditText)findViewById(R.id.emsgtmpl)).getText().insert(((EditText)findViewById(R.id.emsgtmpl)).getSelectionStart(),
                        " "+activity.getString(R.string.dep)+" ");
            }
        });

        // not for type 0, whose rows are hidden
        if (messageType != 0) {
            ((Button)findViewById(R.id.busgx)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.emsgtmpl)).getText().insert(((EditText) findViewById(R.id.emsgtmpl)).getSelectionStart(),
                            " " + activity.getString(R.string.deptime) + " ");
                }
            });

            ((Button)findViewById(R.id.buse2x)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.emsgtmpl)).getText().insert(((EditText) findViewById(R.id.emsgtmpl)).getSelectionStart(),
                            " " + activity.getString(R.string.fftime) + " ");
                }
            });
        }

        ((Button)findViewById(R.id.busz)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditText)findViewById(R.id.emsgtmpl)).getText().insert(((EditText)findViewById(R.id.emsgtmpl)).getSelectionStart(),
                        " "+activity.getString(R.string.grg)+" ");
            }
        });

        // message template
        String templateMsg = "";
        // Uses the same type-to-key mapping as the save listener; an unknown type leaves the
        // editor empty.
        if (messageType == 2) {
            templateMsg = templateStore.getValue(activity.getString(R.string.sms_template_type));
        } else if (messageType == 0) {
            templateMsg = templateStore.getValue(activity.getString(R.string.email_template_type));
        } else if (messageType == 1) {
            templateMsg = templateStore.getValue(activity.getString(R.string.sms1_template_type));
        } else if (messageType == 3) {
            templateMsg = templateStore.getValue(activity.getString(R.string.sms2_template_type));
        } else if (messageType == 4) {
            templateMsg = templateStore.getValue(activity.getString(R.string.sms3_template_type));
        }
        ((EditText)findViewById(R.id.emsgtmpl)).setText(templateMsg);

        adBanner = new PanelAnimator();
        adBanner.setupAnimations(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
