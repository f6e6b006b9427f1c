package com.alsafen.desktop.sync

import com.alsafen.desktop.ui.DesktopStrings

/**
 * Единый текст "почему данные открыты только для просмотра" с инструкцией,
 * как получить квитанцию Pro.
 */
object NoPassMessage {
    /**
     * The Russian and English texts form one pair and must stay in step: both state the 14-day
     * validity, the 1.0.44 minimum phone version, the GLS- key prefix and the Alsafen_sync.zip
     * name, so changing any of these means editing both strings.
     */
    fun text() = DesktopStrings.t(
        "В этом файле нет квитанции Pro, поэтому данные открыты только для просмотра.\n\n" +
            "Alsafen для ПК работает вместе с телефоном, на котором активирован Pro: телефон " +
            "кладёт в файл подписанную квитанцию, она действует 14 дней.\n\n" +
            "Что сделать (любой способ):\n" +
            "• синхронизируйте телефон с Pro через WebDAV (NextCloud, Яндекс.Диск, Synology) " +
            "или Dropbox и откройте облако здесь;\n" +
            "• или откройте здесь файл Alsafen_sync.zip, который синхронизировал телефон " +
            "(Syncthing, общая папка) — «Локальный файл»;\n" +
            "• или сделайте на телефоне с Pro экспорт резервной копии (версия 1.0.44 и новее) " +
            "и откройте её здесь;\n" +
            "• или введите ключ Pro (GLS-…) ниже — тогда на этом ПК откроются и старые резервные копии.",
        "This file has no Pro pass, so the data is opened read-only.\n\n" +
            "Alsafen for PC works together with a phone that has Pro activated: the phone " +
            "puts a signed pass into the file, valid for 14 days.\n\n" +
            "What to do (any option):\n" +
            "• sync the phone with Pro via WebDAV (NextCloud, Yandex Disk, Synology) or " +
            "Dropbox and open the cloud here;\n" +
            "• or open the Alsafen_sync.zip file synced by the phone (Syncthing, shared " +
            "folder) via “Local file”;\n" +
            "• or export a backup on the phone with Pro (version 1.0.44 or newer) and open it here;\n" +
            "• or enter your Pro key (GLS-…) below — then old backups open on this PC too.",
    )
}
