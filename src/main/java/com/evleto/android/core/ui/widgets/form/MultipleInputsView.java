/*
 * A four-box entry where each EditText holds one character and the boxes behave as a single field.
 * Focus moves to the next box once a character is typed. Backspace on an empty box moves back and
 * clears the box before it. The text watchers keep count of how many boxes are filled. The
 * listener gets the joined text after every edit, and gets it again once all four boxes are
 * filled, at which point the keyboard is hidden. The constructor wires everything up, so the boxes
 * exist before any public method runs.
 */
package com.evleto.android.core.ui.widgets.form;

import android.app.Application;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;

public class MultipleInputsView extends LinearLayout {

  private EditText firstBox;
  private EditText secondBox;
  private EditText thirdBox;
  private EditText fourthBox;

  private InputsListener listener;
  /**
   * Number of boxes holding a character, raised and lowered by the text watchers; onInputsFilled
   * fires only when it reaches 4.
   */
  private int count = 0;
  private boolean initialized;

  public MultipleInputsView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setupBoxes();
  }

  public void setMultipleInputsListener(InputsListener listener) {
    this.listener = listener;
  }

  public void clearInputs() {
    firstBox.setText("");
    secondBox.setText("");
    thirdBox.setText("");
    fourthBox.setText("");
    // The watchers have already run for each setText above, and count is then forced to zero so
    // the next entry starts a fresh fill.
    count = 0;
  }

  private void setupBoxes() {
    LayoutInflater.from(getContext()).inflate(R.layout.multiple_layout, this);

    initialized = true;

    firstBox = findBox(R.id.ml_box1);
    secondBox = findBox(R.id.ml_box2);
    thirdBox = findBox(R.id.ml_box3);
    fourthBox = findBox(R.id.ml_box4);

    // Only the last box offers a Done action, which the editor listener below handles.
    fourthBox.setImeOptions(EditorInfo.IME_ACTION_DONE);

    // Each watcher moves focus on to the following box once its own box holds a character; the
    // last one gets null and checks for a full entry instead.
    firstBox.addTextChangedListener(createTextWatcher(secondBox));
    secondBox.addTextChangedListener(createTextWatcher(thirdBox));
    thirdBox.addTextChangedListener(createTextWatcher(fourthBox));
    fourthBox.addTextChangedListener(createTextWatcher(null));

    // Backspace on an empty box jumps back to the preceding box and clears it; the first box has
    // no preceding box.
    linkBoxes(firstBox, null);
    linkBoxes(secondBox, firstBox);
    linkBoxes(thirdBox, secondBox);
    linkBoxes(fourthBox, thirdBox);

    setFocusListener(firstBox);
    setFocusListener(secondBox);
    setFocusListener(thirdBox);
    setFocusListener(fourthBox);

    fourthBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {

          // Done repeats the filled check only when the last box holds its character; the action
          // is consumed either way.
          if (v.getText().length() == 1) {
            notifyIfFilled();
          }

          return true;
        }

        return false;
      }
    });
  }

  public void focusFirstBox() {
    // Moving focus to the second box first makes the later request on the first box a real focus
    // change, so the listener installed below fires.
    secondBox.requestFocus();
    final KeyboardOpener opener = new KeyboardOpener(firstBox);
    // Replaces the hint-only listener from setFocusListener with one that also schedules the
    // keyboard opener.
    firstBox.setOnFocusChangeListener(new OnFocusChangeListener() {

      @Override
      public void onFocusChange(View arg0, boolean focused) {

        if (focused) {
          firstBox.setHint("");
          MultipleInputsView.this.scheduleKeyboard(true, opener);
        } else {
          firstBox.setHint("0");
        }
      }
    });

    // Focus returns to the first box 100 ms later through the view's message queue, which triggers
    // the listener above.
    postDelayed(new Runnable() {

      @Override
      public void run() {
        firstBox.requestFocus();
      }
    }, 100);
  }

  private EditText findBox(int id) {

    EditText editText = (EditText) findViewById(id);

    // LengthFilter(1) caps each box at one character, which the watchers rely on when they test
    // for length 1.
    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });

    return editText;
  }

  private void notifyIfFilled() {
    String tableNumber = getTableNumber();

    // Nothing is reported and the keyboard stays open unless all four boxes are counted and a
    // listener is set.
    if (count == 4 && listener != null) {
      hideKeyboard();
      listener.onInputsFilled(tableNumber);
    }
  }

  private void linkBoxes(EditText currentBox, final EditText previousBox) {

    currentBox.setOnKeyListener(new OnKeyListener() {

      @Override
      public boolean onKey(View view, int keyCode, KeyEvent event) {

        EditText currentBox = (EditText) view;

        if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_DEL) {

          // Only a delete in an already empty box is intercepted; deleting an existing character
          // falls through to normal editing.
          if (currentBox.getText().length() == 0 && previousBox != null) {
            previousBox.requestFocus();
            previousBox.setText("");
            return true;
          }
        }

        return false;
      }
    });
  }

  private void setFocusListener(final EditText box) {
    box.setOnFocusChangeListener(new OnFocusChangeListener() {

      @Override
      public void onFocusChange(View arg0, boolean focused) {

        if (focused) {
          box.setHint("");
        } else {
          box.setHint("0");
        }
      }
    });
  }

  private String getTableNumber() {
    // Joins the boxes in order, so empty boxes simply disappear: 4, 0, empty, 7 gives "407".
    CharSequence tableNumber = TextUtils.concat(firstBox.getText().toString(),
        secondBox.getText().toString(), thirdBox.getText().toString(),
        fourthBox.getText().toString());
    return tableNumber.toString();
  }

  /**
   * Posted through scheduleKeyboard so that the soft keyboard request runs after focus has reached
   * the target box.
   */
  class KeyboardOpener implements Runnable {

    private EditText target;

    public KeyboardOpener(EditText target) {
      this.target = target;
    }

    @Override
    public void run() {
      InputMethodManager inputMethodManager = (InputMethodManager) target
          .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (inputMethodManager != null) {
        inputMethodManager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
      }
    }
  }

  private TextWatcher createTextWatcher(final EditText nextBox) {
    return new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {

        // A box that held a character is about to change, so it no longer counts as filled; the
        // guard keeps count from going below zero.
        if (MultipleInputsView.this.count > 0 && s.toString().length() > 0) {
          MultipleInputsView.this.count--;
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

        // Every edit, including clears and deletions, reports the current joined text.
        if (listener != null) {
          listener.onInputsChanged(getTableNumber());
        }

        // Example: typing 5 into the third box raises count and moves focus to the fourth box;
        // typing into the fourth box brings count to 4 and reports the entry.
        if (s.toString().length() == 1) {
          MultipleInputsView.this.count++;

          if (nextBox != null) {
            nextBox.requestFocus();
          } else if (initialized) {
            notifyIfFilled();
          }
        }
      }
    };
  }

  private void hideKeyboard() {

    CoreManager coreManager = CoreManager.getInstance();
    Application application = coreManager.getApplication();

    InputMethodManager imm = (InputMethodManager) application
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getWindowToken(), 0);
  }
  
  /**
   * Passing true posts the task onto the view's queue; passing false cancels any pending post and
   * hides the keyboard at once.
   */
  private void scheduleKeyboard(boolean state, Runnable task) {

    if (state) {
      post(task);
    } else {
      removeCallbacks(task);

      InputMethodManager inputManager = (InputMethodManager) getContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE);

      if (inputManager != null) {
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
      }
    }
  }
}
