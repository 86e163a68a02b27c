package com.rentavio.tudlo.util;

import com.rentavio.tudlo.R;

/**
 * The tools grid's icons, in ToolsActivity's order: safety tips, siren, I'm safe, help,
 * flashlight, compass, strobe light, e-library.
 */
public class Constants {

	public static final int[] toolsImageIds = {
			R.drawable.ic_tool_safety_tips, R.drawable.ic_tool_siren, R.drawable.ic_tool_imsafe,
			R.drawable.ic_tool_help, R.drawable.ic_tool_flashlight, R.drawable.ic_tool_compass,
			R.drawable.ic_tool_strobelight, R.drawable.ic_tool_elibrary };

	public static final int[] toolsImageSelectedIds = {
			R.drawable.ic_tool_safety_tips_selected, R.drawable.ic_tool_siren_selected,
			R.drawable.ic_tool_imsafe_selected, R.drawable.ic_tool_help_selected,
			R.drawable.ic_tool_flashlight_selected, R.drawable.ic_tool_compass_selected,
			R.drawable.ic_tool_strobelight_selected, R.drawable.ic_tool_elibrary_selected };
}
