/*
 * Maps tile label keys to Android string resources. Each constant pairs a resource id with that
 * resource's name as text. The companion getKey compares a label case-insensitively against those
 * names and returns the localized string when one matches.
 */
package com.dallaren.joyn.ui.adapters

import android.content.Context

import com.dallaren.joyn.R

enum class LabelLokaliseTiles {

	NOTES {
		override fun getKey(): Int {
			return R.string.tile_notes_name
		}

		override fun getStringKey(): String {
			return "tile_notes_name"
		}

	},
	MEMBER_INFO {
		override fun getKey(): Int {
			return R.string.tile_settings_name
		}

		override fun getStringKey(): String {
			return "tile_settings_name"
		}

	},
	INBOX {
		override fun getKey(): Int {
			return R.string.tile_inbox_name
		}

		override fun getStringKey(): String {
			return "tile_inbox_name"
		}

	},
	BENEFITS {
		override fun getKey(): Int {
			return R.string.tile_benefits_name
		}

		override fun getStringKey(): String {
			return "tile_benefits_name"
		}

	},
	SHARE {
		override fun getKey(): Int {
			return R.string.tile_share_name
		}

		override fun getStringKey(): String {
			return "tile_share_name"
		}

	};

	abstract fun getKey(): Int
	abstract fun getStringKey(): String

	companion object {

		fun getKey(context: Context?, label: String): String {

			val lokaliseTiles = LabelLokaliseTiles.values()

			lokaliseTiles.forEach {

				if (it.getStringKey()
						.equals(label, true)
				) {
					// With a null context, a matching label yields an empty string rather than the
					// label; for example "TILE_INBOX_NAME" returns "".
					var labelName = ""
					context?.getString(it.getKey())
						?.let {
							labelName = it
						}
					return labelName
				}

			}

			// A label that matches no constant, such as "tile_other", is returned unchanged.
			return label
		}

	}

}
