/*
 * Maps push event types to the integer codes that intents carry.
 */
package de.brabevia.android.gcm;

public enum GcmEvent {
	UPDATE_LAYOUTS(1);
	
	int code;
	
	private GcmEvent(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public static GcmEvent fromCode(int code)
	{
		for (GcmEvent event : GcmEvent.values())
		{
			if (event.getCode() == code)
				return event;
		}
		
		// Unknown codes yield null, not an exception.
		return null;
	}
}
