/*
 * Builds form rows for custom layout fields inside one container and reads values back from them.
 * addView inflates a row for the field's type, tags it with its ModelLayoutField and appends it to
 * the container. getExtendedFieldFromView and showMissingValueError later read that tag to decide
 * how to read or flag the row. Each row's input views get freshly generated ids, stored as tags on
 * the row, so several rows from the same layout file can coexist in one container and still be
 * found. Dates are shown as separate time and date texts and parsed back by joining them.
 */
package de.brabevia.android.custom_layout.helper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import de.brabevia.android.R;
import de.brabevia.android.custom_layout.model.ModelExtendedField;
import de.brabevia.android.custom_layout.model.ModelLayoutField;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomViewGenerator {

	/**
	 * Length caps for StringShort and StringLong inputs; StringMax rows get no length filter.
	 */
	private static final int MAX_LENGTH_SHORT = 50;
	private static final int MAX_LENGTH_LONG = 500;

	/**
	 * The three patterns must stay consistent, since getDateValue joins timeFormat text, a space
	 * and dateFormat text, then parses the result with format. All three use the default locale,
	 * so month names are localized the same way when shown and when parsed. kk is the 1 to 24
	 * hour-of-day field.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
	private SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm", Locale.getDefault());
	private SimpleDateFormat format = new SimpleDateFormat("kk:mm dd MMMM yyyy", Locale.getDefault());

	private ViewGroup container;
	private LayoutInflater inflater;
	private int layoutMargin;
	private View.OnClickListener checkBoxClickListener;

	public CustomViewGenerator(LayoutInflater inflater, ViewGroup container) {
		this.inflater = inflater;
		this.container = container;

		// A 10 dp margin converted to pixels once, used for every row by getDefaultParams.
		layoutMargin = UiHelper.convertDpToPixel(10, inflater.getContext());

		// Shared by all editable bit rows. A click anywhere on the row toggles the checkbox whose
		// generated id the row stored under TAG_CONTENT_1.
		checkBoxClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = ((CheckBox)v.findViewById((int)v.getTag(R.id.TAG_CONTENT_1)));
				cb.setChecked(!cb.isChecked());
			}
		};
	}

	/**
	 * Returns null and adds nothing when an extended value is given whose type differs from the
	 * field's type. extendedField supplies the initial value; without it, rows start unchecked,
	 * empty, or at the current date and time. The value is cast to the class the type implies, so
	 * a value object of another class throws the declared ClassCastException.
	 */
	public View addView(ModelLayoutField field, ModelExtendedField extendedField) throws ClassCastException {
		if (extendedField != null && field.getType() != extendedField.getType()) {
			return null;
		}

		View result = null;

		// Only DISABLED makes a row read-only; REQUIRED and every other status stay editable.
		boolean editable = field.getStatus() != ModelLayoutField.Status.DISABLED;

		switch (field.getType()) {
			case Bit:
				result = getBitField(field.getName(),
						field.getDescription(),
						editable,
						extendedField != null && (Boolean)extendedField.getValue());
				break;
			case DateTime:
				result = getDateView(field.getName(),
						field.getDescription(),
						editable,
						extendedField != null ? (Date)extendedField.getValue() : Calendar.getInstance().getTime());
				break;
			case Decimal:
				// The value must be a non-null Double here, because the cast unboxes it. For
				// example, 2.5 becomes the text "2.5".
				result = getStringView(field.getName(),
						field.getDescription(),
						InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
						editable,
						extendedField == null ? "" : String.valueOf((double)extendedField.getValue()));
				break;
			// The value must be a non-null Integer; TYPE_NUMBER_FLAG_SIGNED lets the user enter
			// negative numbers.
			case Int:
				result = getStringView(field.getName(),
						field.getDescription(),
						InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
						editable,
						extendedField == null ? "" : String.valueOf((int)extendedField.getValue()));
				break;
			case StringLong:
				result = getStringView(field.getName(),
						field.getDescription(),
						InputType.TYPE_CLASS_TEXT,
						editable,
						MAX_LENGTH_LONG,
						extendedField == null ? "" : (String)extendedField.getValue());
				break;
			case StringShort:
				result = getStringView(field.getName(),
						field.getDescription(),
						InputType.TYPE_CLASS_TEXT,
						editable,
						MAX_LENGTH_SHORT,
						extendedField == null ? "" : (String)extendedField.getValue());
				break;
			// StringLong and StringShort differ only in max length. StringMax uses the overload
			// that applies no length filter.
			case StringMax:
				result = getStringView(field.getName(),
						field.getDescription(),
						InputType.TYPE_CLASS_TEXT,
						editable,
						extendedField == null ? "" : (String)extendedField.getValue());
				break;
			default:
				// Unknown types are only logged; result stays null and nothing is added to the
				// container.
				ZLog.e("could not create view for " + field.getType().name());				
		}

		if (result != null) {
			// Storing the field on the row lets the read-back methods know its type, id and
			// status.
			result.setTag(R.id.TAG_TYPE, field);
			container.addView(result, getDefaultParams());

			if (!editable) {
				// Every inflated row layout must contain a custom_disabled view, which is shown
				// here for read-only rows.
				result.findViewById(R.id.custom_disabled).setVisibility(View.VISIBLE);
			}
		}

		return result;
	}

	/**
	 * Returns null for empty number or text inputs, and also when parsing fails, because
	 * ParseException, NumberFormatException and IncorrectTypeException are caught and printed. Bit
	 * and DateTime rows yield a value unless one of those exceptions occurs. The view must be a
	 * row returned by addView, or the tag lookup fails.
	 */
	public ModelExtendedField getExtendedFieldFromView(View view) {
		ModelLayoutField layoutField = (ModelLayoutField)view.getTag(R.id.TAG_TYPE);

		ModelExtendedField result = null;

		try {
			switch (layoutField.getType()) {
				case Bit:
					result = ModelExtendedField.getBitField(layoutField.getId(),
							getBitValue(view));
					break;
				case DateTime:
					result = ModelExtendedField.getDateField(layoutField.getId(),
							getDateValue(view));
					break;
				case Decimal:
					String doubleValue = getStringValue(view);
					if (!TextUtils.isEmpty(doubleValue)) {
						// For example, "3.5" becomes 3.5, while "abc" throws NumberFormatException
						// and leaves result null.
						result = ModelExtendedField.getDecimalField(layoutField.getId(),
								Double.valueOf(doubleValue));
					}
					break;
				case Int:
					String intValue = getStringValue(view);
					if (!TextUtils.isEmpty(intValue)) {
						// Integer.valueOf rejects decimals: "1.5" throws NumberFormatException, so
						// result stays null.
						result = ModelExtendedField.getIntField(layoutField.getId(),
								Integer.valueOf(intValue));
					}
					break;
				case StringLong:
				case StringShort:
				case StringMax:
					String stringValue = getStringValue(view);
					if (!TextUtils.isEmpty(getStringValue(view))) {
						// The field's own type is passed so the text value records which string
						// variant it belongs to.
						result = ModelExtendedField.getTextField(layoutField.getId(),
								layoutField.getType(),
								stringValue);
					}
					break;
			}
		} catch (ParseException | NumberFormatException | ModelExtendedField.IncorrectTypeException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Returns true and sets the required-field error only when the field is REQUIRED and the row
	 * is a text or number row; bit and date rows return false. It does not look at the input's
	 * content. The error is set whenever the status and type match.
	 */
	public boolean showMissingValueError(View view) {
		ModelLayoutField layoutField = (ModelLayoutField)view.getTag(R.id.TAG_TYPE);
		
		if (layoutField.getStatus() != ModelLayoutField.Status.REQUIRED) {
			return false;
		}
		
		switch (layoutField.getType()) {
			case Bit:
				return false;
			case DateTime:
				return false;
			case Decimal:
			case Int:
			case StringLong:
			case StringShort:
			case StringMax:
				EditText et = (EditText)view.findViewById((int)view.getTag(R.id.TAG_CONTENT_1));
				et.setError(inflater.getContext().getString(R.string.layout_error_required));
				return true;
			default:
				return false;
		}
	}

	/**
	 * Joins the two texts as time, a space, then date, matching the combined pattern. For example,
	 * "14:05" plus a space plus the date text is parsed with "kk:mm dd MMMM yyyy".
	 */
	private Date getDateValue(View view) throws ParseException {
		int timeId = (int) view.getTag(R.id.TAG_CONTENT_1);
		int dateId = (int) view.getTag(R.id.TAG_CONTENT_2);
		EditText etTime = (EditText)view.findViewById(timeId);
		EditText etDate = (EditText)view.findViewById(dateId);

		return format.parse(etTime.getText().toString() + " " + etDate.getText().toString());
	}

	/**
	 * Reads through the id stored under TAG_CONTENT_1, which for text and number rows is the
	 * EditText's generated id.
	 */
	private String getStringValue(View view) {
		int id = (int) view.getTag(R.id.TAG_CONTENT_1);
		TextView tv = (TextView)view.findViewById(id);

		return tv.getText().toString();
	}


	private Boolean getBitValue(View view) {
		int id = (int) view.getTag(R.id.TAG_CONTENT_1);
		CheckBox cb = (CheckBox)view.findViewById(id);

		return cb.isChecked();
	}

	/**
	 * Creates new params for each row: left, right and bottom margins of layoutMargin separate the
	 * rows, with no top margin.
	 */
	private LinearLayout.LayoutParams getDefaultParams() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		params.setMargins(layoutMargin, 0, layoutMargin, layoutMargin);
		return params;
	}

	private View getBitField(String title,
							 String description,
							 boolean editable,
							 boolean isChecked) {
		// attachToRoot is false because addView later attaches the row with getDefaultParams.
		View v = inflater.inflate(R.layout.view_custom_bit, container, false);

		TextView tvTitle = (TextView)v.findViewById(R.id.custom_title);
		TextView tvDescription = (TextView)v.findViewById(R.id.custom_description);
		CheckBox cb = (CheckBox)v.findViewById(R.id.custom_content);
		// Replaces the layout's id with a generated one so each row's checkbox id is distinct. The
		// row records that id for later lookups.
		cb.setId(View.generateViewId());
		v.setTag(R.id.TAG_CONTENT_1, cb.getId());

		tvTitle.setText(title);
		tvDescription.setText(description);
		cb.setEnabled(editable);
		// Read-only rows get no click listener, so tapping them does nothing.
		if (editable) {
			v.setOnClickListener(checkBoxClickListener);
		}

		cb.setChecked(isChecked);

		return v;
	}

	private View getStringView(String title,
							   String description,
							   int inputType,
							   boolean editable,
							   String value) {
		// Passing -1 means no length filter, because only a positive maxLength installs one.
		return getStringView(title, description, inputType, editable, -1, value);
	}

	private View getStringView(String title,
							   String description,
							   int inputType,
							   boolean editable,
							   int maxLength,
							   String value) {
		View v = inflater.inflate(R.layout.view_custom_text, container, false);

		TextView tvTitle = (TextView)v.findViewById(R.id.custom_title);
		EditText et = (EditText)v.findViewById(R.id.custom_content);
		et.setId(View.generateViewId());
		v.setTag(R.id.TAG_CONTENT_1, et.getId());

		tvTitle.setText(title);
		et.setHint(description);
		et.setInputType(inputType);
		// Only plain text rows are switched to multi-line; number input types keep single-line
		// entry.
		if (inputType == InputType.TYPE_CLASS_TEXT) {
			et.setSingleLine(false);
		}
		if (!editable) {
			et.setEnabled(false);
		}

		if (maxLength > 0) {
			// setFilters replaces any filters set in the layout resource with this single length
			// filter.
			et.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(maxLength)
			});
		}
		// The text is set after the filter is installed, so an initial value longer than the cap
		// is cut. For example, a 60-character value in a StringShort row keeps its first 50
		// characters.
		et.setText(value);

		return v;
	}

	private View getDateView(String title,
							 String description,
							 boolean editable,
							 Date date) {
		View v = inflater.inflate(R.layout.view_custom_date, container, false);

		TextView tvTitle = (TextView)v.findViewById(R.id.custom_title);
		TextView tvDescription = (TextView)v.findViewById(R.id.custom_description);
		tvTitle.setText(title);
		tvDescription.setText(description);

		final EditText etTime = (EditText)v.findViewById(R.id.custom_content1);
		final EditText etDate = (EditText)v.findViewById(R.id.custom_content2);
		// New ids are generated before the RIGHT_OF rule is added, because the rule must reference
		// etTime's new id. The cast to RelativeLayout params relies on the row layout's structure.
		etTime.setId(View.generateViewId());
		etDate.setId(View.generateViewId());
		v.setTag(R.id.TAG_CONTENT_1, etTime.getId());
		v.setTag(R.id.TAG_CONTENT_2, etDate.getId());

		((RelativeLayout.LayoutParams)etDate.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, etTime.getId());

		// date.getTime() passes milliseconds, which SimpleDateFormat accepts as a Number.
		etTime.setText(timeFormat.format(date.getTime()));
		etDate.setText(dateFormat.format(date.getTime()));

		// Editable rows open pickers when clicked; read-only rows have both texts disabled.
		if (editable) {
			etTime.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					createTimePickerDialog(etTime).show();
				}
			});

			etDate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					createDatePickerDialog(etDate).show();
				}
			});
		} else {
			etTime.setEnabled(false);
			etDate.setEnabled(false);
		}

		return v;
	}

	/**
	 * The dialog opens at the current time, not at the time shown in the field, and uses 24-hour
	 * mode. Only the time text is rewritten; the date text is left unchanged.
	 */
	private TimePickerDialog createTimePickerDialog(final EditText editText) {
		Calendar cal = Calendar.getInstance();

		TimePickerDialog dialog = new TimePickerDialog(inflater.getContext(), new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// A fresh Calendar only carries the chosen hour and minute into timeFormat; its
				// date part is not shown.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				editText.setText(timeFormat.format(cal.getTime()));
			}
		}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);

		return dialog;
	}

	/**
	 * The dialog opens at today's date, whatever the field currently shows. DatePickerDialog uses
	 * zero-based months like Calendar, so monthOfYear is set directly.
	 */
	private DatePickerDialog createDatePickerDialog(final EditText editText) {
		Calendar cal = Calendar.getInstance();

		DatePickerDialog result = new DatePickerDialog(
				inflater.getContext(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view,
										  int year,
										  int monthOfYear,
										  int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						editText.setText(dateFormat.format(cal.getTime()));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		return result;
	}
}
