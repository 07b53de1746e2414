/*
 * Names every analytics event the app can send; the text each constant returns from toString is
 * the event name handed to Firebase through LogSystem. Constants cover card screens and tiles, the
 * tab screens and their sub-screens, sign-in and sign-up, and four onboarding slides. Several
 * event names differ from their constant names, so the string, not the constant, is what appears
 * in reports.
 */
package com.dallaren.joyn.log

/**
 * Each body returns the event name as a literal, so renaming a constant leaves the logged name
 * unchanged.
 */
enum class LogEvent { EVENT_CARD_SCREEN {
    override fun toString(): String {
        return "card_screen"
    }
},
    EVENT_CARD_TILE_INBOX {
        override fun toString(): String {
            return "card_tile_inbox"
        }
    },
    EVENT_CARD_TILE_NOTES {
        override fun toString(): String {
            return "card_tile_notes"
        }
    },
    EVENT_CARD_TILE_SHARE {
        override fun toString(): String {
            return "card_tile_share"
        }
    },
    EVENT_CARD_TILE_BENEFITS {
        override fun toString(): String {
            return "card_tile_benefits"
        }
    },
    EVENT_CARD_TILE_MEMBERSHIP_INFO {
        override fun toString(): String {
            return "card_tile_membership_info"
        }
    },
    /**
     * Card settings and its two delete actions share the card_settings prefix.
     */
    EVENT_CARD_SETTINGS {
        override fun toString(): String {
            return "card_settings"
        }
    },
    EVENT_CARD_SETTINGS_DELETE_CARD {
        override fun toString(): String {
            return "card_settings_delete_card"
        }
    },
    EVENT_CARD_SETTINGS_DELETE_MEMBERSHIP {
        override fun toString(): String {
            return "card_settings_delete_membership"
        }
    },
    /**
     * Sent as tab_home, not tab_carousel, so reports list the carousel tab under home.
     */
    EVENT_TAB_CAROUSEL {
        override fun toString(): String {
            return "tab_home"
        }
    },
    EVENT_TAB_INBOX {
        override fun toString(): String {
            return "tab_inbox"
        }
    },
    /**
     * The three inbox sub-tab events, offers, messages and all, follow the tab_inbox_tab_ prefix.
     */
    EVENT_TAB_INBOX_TAB_OFFERS {
        override fun toString(): String {
            return "tab_inbox_tab_offers"
        }
    },
    EVENT_TAB_INBOX_TAB_MESSAGES {
        override fun toString(): String {
            return "tab_inbox_tab_messages"
        }
    },
    EVENT_TAB_INBOX_TAB_ALL {
        override fun toString(): String {
            return "tab_inbox_tab_all"
        }
    },
    /**
     * The string uses singular membership, unlike the constant; the sub-events below share this
     * prefix.
     */
    EVENT_TAB_ADD_MEMBERSHIPS {
        override fun toString(): String {
            return "tab_add_membership"
        }
    },
    EVENT_TAB_ADD_MEMBERSHIPS_SHOW_PARTNERS {
        override fun toString(): String {
            return "tab_add_membership_show_partners"
        }
    },
    EVENT_TAB_ADD_MEMBERSHIPS_SEARCH {
        override fun toString(): String {
            return "tab_add_membership_search"
        }
    },
    /**
     * The string ends in added_card_clicked rather than repeating the constant's wording.
     */
    EVENT_TAB_ADD_MEMBERSHIPS_WENT_INTO_ADDED_CARD {
        override fun toString(): String {
            return "tab_add_membership_added_card_clicked"
        }
    },
    /**
     * Logged as tab_add_membership_manual_screen; the next constant logs the matching
     * manual_added.
     */
    EVENT_TAB_ADD_MEMBERSHIPS_MANUAL_CARD {
        override fun toString(): String {
            return "tab_add_membership_manual_screen"
        }
    },
    EVENT_TAB_ADD_MEMBERSHIPS_MANUAL_CARD_ADDED {
        override fun toString(): String {
            return "tab_add_membership_manual_added"
        }
    },
    /**
     * Profile events nest by prefix: tab_profile, then your_profile, your_settings, support and
     * their children.
     */
    EVENT_TAB_PROFILE {
        override fun toString(): String {
            return "tab_profile"
        }
    },
    EVENT_TAB_PROFILE_YOUR_PROFILE {
        override fun toString(): String {
            return "tab_profile_your_profile"
        }
    },
    EVENT_TAB_PROFILE_YOUR_SETTINGS {
        override fun toString(): String {
            return "tab_profile_your_settings"
        }
    },
    EVENT_TAB_PROFILE_YOUR_SETTINGS_LANGUAGE {
        override fun toString(): String {
            return "tab_profile_your_settings_language"
        }
    },
    /**
     * The event text drops new and ends in _region.
     */
    EVENT_TAB_PROFILE_YOUR_SETTINGS_NEW_REGION {
        override fun toString(): String {
            return "tab_profile_your_settings_region"
        }
    },
    /**
     * The event text uses the plural notifications.
     */
    EVENT_TAB_PROFILE_YOUR_SETTINGS_NOTIFICATION {
        override fun toString(): String {
            return "tab_profile_your_settings_notifications"
        }
    },
    EVENT_TAB_PROFILE_SUPPORT {
        override fun toString(): String {
            return "tab_profile_support"
        }
    },
    EVENT_TAB_PROFILE_SUPPORT_TAC {
        override fun toString(): String {
            return "tab_profile_support_tac"
        }
    },
    EVENT_TAB_PROFILE_SUPPORT_PRIVACY {
        override fun toString(): String {
            return "tab_profile_support_privacy"
        }
    },
    EVENT_TAB_PROFILE_SUPPORT_TUTORIAL {
        override fun toString(): String {
            return "tab_profile_support_tutorial"
        }
    },
    EVENT_TAB_PROFILE_FEEDBACK {
        override fun toString(): String {
            return "tab_profile_feedback"
        }
    },
    EVENT_TAB_PROFILE_SIGN_OUT {
        override fun toString(): String {
            return "tab_profile_sign_out"
        }
    },
    /**
     * Listed after sign-out but still named under the support prefix.
     */
    EVENT_TAB_PROFILE_SUPPORT_FAQ {
        override fun toString(): String {
            return "tab_profile_support_faq"
        }
    },
    /**
     * Sign-in and sign-up carry no tab prefix.
     */
    EVENT_SIGN_IN {
        override fun toString(): String {
            return "sign_in"
        }
    },
    /**
     * Sign-up is reported as register_new_user, not sign_up.
     */
    EVENT_SIGN_UP {
        override fun toString(): String {
            return "register_new_user"
        }
    },
    /**
     * One constant per slide, numbered 1 to 4; a fifth slide needs its own constant.
     */
    EVENT_ONBOARDING_SLIDE_1 {
        override fun toString(): String {
            return "onboarding_slide_1"
        }
    },
    EVENT_ONBOARDING_SLIDE_2 {
        override fun toString(): String {
            return "onboarding_slide_2"
        }
    },
    EVENT_ONBOARDING_SLIDE_3 {
        override fun toString(): String {
            return "onboarding_slide_3"
        }
    },
    EVENT_ONBOARDING_SLIDE_4 {
        override fun toString(): String {
            return "onboarding_slide_4"
        }
    };

    /**
     * Declared abstract here, so every constant must supply its own event text, and a constant
     * without a body will not compile.
     */
    abstract override fun toString(): String
}
