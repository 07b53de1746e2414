/*
 * Groups partner endpoints with email and FTP settings; both API slots share one type.
 */
package com.dallaren.joyn.data.model

data class RecruitmentSettings(
    val PartnerAPI: RecruitmentPartnerAPI? = null,
    val PartnerJoynAppUserNotificationAPI: RecruitmentPartnerAPI? = null,
    val EMail: EmailSettings? = null,
    val Ftp: FtpSettings? = null
)
