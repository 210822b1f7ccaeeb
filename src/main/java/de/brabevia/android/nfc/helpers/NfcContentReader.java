/*
 * Reads the text stored on an NFC tag in the background while a progress dialog is shown. Two
 * static atomics act as a process-wide lock. onPreExecute either claims readerInProgress and
 * registers itself in currentReader, or cancels itself. doInBackground returns text decoded from
 * the tag's cached NDEF records. onPostExecute or onCancelled then release the lock, but only for
 * the registered reader, and dismiss the dialog; forceReleaseStuckReader clears both atomics.
 */
package de.brabevia.android.nfc.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;

import de.brabevia.android.R;
import de.brabevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class NfcContentReader extends AsyncTask<Tag, Void, String>
{
	/**
	 * Created only after onPreExecute wins the lock, so a blocked reader keeps it null, which is
	 * why each dismiss path checks for null.
	 */
	private ProgressDialog progDialog;
	private Context context;
	
	// Static synchronization variables for thread safety
	private static final AtomicBoolean readerInProgress = new AtomicBoolean(false);
	/**
	 * The reader holding the lock; releaseReaderLock compares against it so only that instance
	 * clears readerInProgress.
	 */
	private static final AtomicReference<NfcContentReader> currentReader = new AtomicReference<>();
	private String readerId; // Unique ID for debugging
	
	public NfcContentReader(Context ctx)
	{
		context = ctx;
		// Timestamp plus hash code; used only in log lines and getReaderStatus to tell readers
		// apart.
		readerId = "READER_" + System.currentTimeMillis() + "_" + this.hashCode();
		ZLog.i("Created NFC reader with context: " + context + " | ID: " + readerId);
	}
	
	@Override
	protected void onPreExecute()
	{
		// In the lock check below, compareAndSet lets only one caller move the flag from false to
		// true. A loser calls cancel, so AsyncTask delivers onCancelled instead of onPostExecute,
		// and returns without touching currentReader.
		super.onPreExecute();
		
		// Check if another reader is already active
		if(!readerInProgress.compareAndSet(false, true))
		{
			ZLog.w("=== NFC READER BLOCKED === ID: " + readerId + " | Another reader already in progress");
			// Cancel this reader since another one is active
			this.cancel(true);
			return;
		}
		
		// Register this reader as the current one
		NfcContentReader previousReader = currentReader.getAndSet(this);
		if(previousReader != null)
		{
			ZLog.w("=== REPLACING PREVIOUS READER === ID: " + readerId + " | Previous: " + previousReader.readerId);
		}
		
		ZLog.i("=== NFC READER STARTED === ID: " + readerId + " | Lock acquired");
		progDialog = new ProgressDialog (context);
		String scanning = context.getString(R.string.scan_tag_reading);
		progDialog.setMessage(scanning);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(false);
		progDialog.show();
	}

	@Override
	protected String doInBackground(Tag... params)
	{
		Tag tag = params[0];
		ZLog.i("Processing tag ID: " + bytesToHexString(tag.getId()));
		
		// Ndef.get returns null for tags without NDEF support; this and each other failure path
		// return null, which onPostExecute logs as NULL.
		Ndef ndef = Ndef.get(tag);
		if (ndef == null)
		{
			ZLog.e("NDEF not supported by this tag");
			return null;
		}
		
		ZLog.i("NDEF tag detected, type: " + ndef.getType() + ", size: " + ndef.getMaxSize() + " bytes");
		
		NdefMessage ndefMessage = ndef.getCachedNdefMessage();
		if(ndefMessage == null)
		{
			ZLog.e("No cached NDEF message found in tag");
			return null;
		}
		
		NdefRecord[] records = ndefMessage.getRecords();
		if(records == null)
		{
			ZLog.e("No NDEF records found in message");
			return null;
		}
		
		ZLog.i("Found " + records.length + " NDEF records");
		
		for (int i = 0; i < records.length; i++)
		{
			NdefRecord ndefRecord = records[i];
			try
			{
				ZLog.i("Processing record " + i + ", TNF: " + ndefRecord.getTnf() +
					", Type: " + new String(ndefRecord.getType()));
				
				// readText never returns null, so the first record that decodes without an
				// UnsupportedEncodingException ends the loop, even when its payload is empty and
				// the result is "".
				String result = readText(ndefRecord);
				if (result != null)
				{
					ZLog.i("Successfully read text from record: " + maskPersonalData(result));
					return result;
				}
			}
			catch (UnsupportedEncodingException e)
			{
				// A record whose encoding fails is logged and skipped, and the loop tries the next
				// one.
				ZLog.e("Error reading record " + i + ": " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		ZLog.e("Could not read any text from NDEF records");
		return null;
	}

	private String readText(NdefRecord ndefRecord) throws UnsupportedEncodingException
	{
		byte[] payload = ndefRecord.getPayload();
		ZLog.d("Record payload length: " + payload.length + " bytes");
		
		if(payload.length > 0)
		{
			// Bit 7 of the first payload byte picks UTF-16 over UTF-8, and both record kinds below
			// use that choice.
			String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
			ZLog.d("Text encoding: " + textEncoding);
			
			// NdefRecord.RTD_TEXT
			if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT))
			{
				// The low six bits give the language code length, and the text follows the status
				// byte and the code: status 0x02 with code "en" starts the text at offset 3,
				// running payload.length - 3 bytes.
				int languageCodeLength = payload[0] & 0x3f;
				ZLog.d("Language code length: " + languageCodeLength);
				return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
			}
			else
			{   // NdefRecord.RTD_URI
				ZLog.d("Record appears to be URL, not plain text");
				// Every record other than well-known Text lands here. The first byte is skipped,
				// and everything up to and including the first '/' is cut, so "host/tag/42"
				// becomes "tag/42"; with no '/', indexOf gives -1 and substring(0) keeps the whole
				// string.
				String url = new String(payload, 1, payload.length - 1, textEncoding);
				int index = url.indexOf("/");
				url = url.substring(index+1);
				return url;
			}
		}
		else
		{
			ZLog.e("Empty payload");
			return "";
		}
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		ZLog.i("=== NFC READER COMPLETED === ID: " + readerId + " | Result: " + 
			(result != null ? "SUCCESS" : "NULL"));
		
		// Always release the lock when done
		releaseReaderLock("onPostExecute");
		
		// The lock is freed before the dialog, so a failing dismiss cannot leave it held; dismiss
		// throws IllegalArgumentException once the dialog's window is detached.
		try
		{
			if((progDialog != null) && progDialog.isShowing())
			{
				progDialog.dismiss();
				ZLog.d("Progress dialog dismissed | ID: " + readerId);
			}
		}
		catch (final IllegalArgumentException e)
		{
			ZLog.e("Error dismissing progress dialog | ID: " + readerId + " | error: " + e.getMessage());
		}
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		ZLog.w("=== NFC READER CANCELLED === ID: " + readerId);
		
		// Release the lock when cancelled
		releaseReaderLock("onCancelled");
		
		// Also dismiss progress dialog if it's showing
		try
		{
			if((progDialog != null) && progDialog.isShowing())
			{
				progDialog.dismiss();
				ZLog.d("Progress dialog dismissed (cancelled) | ID: " + readerId);
			}
		}
		catch (final IllegalArgumentException e)
		{
			ZLog.e("Error dismissing progress dialog (cancelled) | ID: " + readerId + " | error: " + e.getMessage());
		}
	}
	
	@Override
	protected void onCancelled(String result)
	{
		// The default onCancelled(result) calls onCancelled(), so both handlers run. The second
		// releaseReaderLock finds currentReader already cleared and only logs a warning, and the
		// second dismiss is skipped because the dialog no longer shows.
		super.onCancelled(result);
		ZLog.w("=== NFC READER CANCELLED WITH RESULT === ID: " + readerId + " | Result: " + 
			(result != null ? "present" : "null"));
		
		// Release the lock when cancelled with result
		releaseReaderLock("onCancelled(result)");
		
		// Also dismiss progress dialog if it's showing
		try
		{
			if((progDialog != null) && progDialog.isShowing())
			{
				progDialog.dismiss();
				ZLog.d("Progress dialog dismissed (cancelled with result) | ID: " + readerId);
			}
		}
		catch (final IllegalArgumentException e)
		{
			ZLog.e("Error dismissing progress dialog (cancelled with result) | ID: " + readerId + " | error: " + e.getMessage());
		}
	}

	/**
	 * Helper method to release the reader lock safely
	 */
	private void releaseReaderLock(String releaseReason)
	{
		// Both steps use compareAndSet, so a reader that was blocked in onPreExecute or taken out
		// by forceReleaseStuckReader leaves readerInProgress alone.
		ZLog.i("Releasing NFC reader lock | ID: " + readerId + " | Source: " + releaseReason);
		
		// Clear the current reader if it's this one
		boolean wasCurrent = currentReader.compareAndSet(this, null);
		
		// Release the in-progress lock only if this reader is the one holding it
		if(wasCurrent && readerInProgress.compareAndSet(true, false))
		{
			ZLog.d("=== NFC READER LOCK RELEASED === ID: " + readerId + " | Source: " + releaseReason);
		}
		else
		{
			ZLog.w("NFC reader lock was already released | ID: " + readerId + " | Source: " + releaseReason);
		}
	}
	
	/**
	 * Force release the reader lock and current reader (for cleanup/recovery)
	 */
	public static void forceReleaseStuckReader()
	{
		// Try to cancel the current reader's dialog first
		NfcContentReader current = currentReader.getAndSet(null);
		// getAndSet removes the reader first, so its own later release finds it absent and does
		// not clear a lock a newer reader may hold.
		if(current != null)
		{
			ZLog.w("=== FORCE RELEASING STUCK READER === ID: " + current.readerId);
			try
			{
				// Cancel and dismiss the stuck progress dialog
				current.cancel(true);
				if((current.progDialog != null) && current.progDialog.isShowing())
				{
					current.progDialog.dismiss();
					ZLog.d("Forcibly dismissed stuck dialog | ID: " + current.readerId);
				}
			}
			catch (Exception e)
			{
				ZLog.e("Error force releasing stuck reader | ID: " + current.readerId + " | error: " + e.getMessage());
			}
		}
		
		// Cleared whether or not a reader was found, so the next onPreExecute can claim the lock.
		if(readerInProgress.compareAndSet(true, false))
		{
			ZLog.w("=== FORCE RELEASED NFC READER LOCK ===");
		}
		else
		{
			ZLog.d("NFC reader lock was already released during force release");
		}
	}
	
	/**
	 * Get the current reader status for debugging
	 */
	public static String getReaderStatus()
	{
		NfcContentReader current = currentReader.get();
		return "NFC Reader Status: " +
			"lockHeld=" + readerInProgress.get() + ", " +
			"currentReader=" + (current != null ? current.readerId : "null") + ", " +
			"dialogShowing=" + (current != null && current.progDialog != null ? 
				current.progDialog.isShowing() : "N/A");
	}
	
	private String bytesToHexString(byte[] bytes)
	{
		StringBuilder result = new StringBuilder();
		for (byte b : bytes)
		{
			// Each byte becomes two uppercase hex digits and a space, so {0x04, 0xA1} gives "04 A1
			// ".
			result.append(String.format("%02X ", b));
		}
		return result.toString();
	}
	
	private String maskPersonalData(String data)
	{
		// Mask tag content in logs
		if (data != null && data.length() > 6)
		{
			// Strings longer than six characters keep three at each end, so "ABCDEFGH" is logged
			// as "ABC...FGH"; shorter ones pass unchanged.
			return data.substring(0, 3) + "..." + data.substring(data.length() - 3);
		}
		return data;
	}
}
