/*
 * Puts six localized labels and messages for importing, saving and removing per-track local lyrics
 * into a map supplied by the caller, picking one language by its tag. The only method first
 * selects a six-element value array by exact match on the language string, with English as the
 * fallback, and then pairs it by position with a fixed array of message keys. The value arrays and
 * the key array must stay in the same order and length, because nothing but position links a text
 * to its key. The caller's map is the only shared state; it is changed in place and nothing is
 * returned.
 */
package dev.soldafen.core;

import java.util.Map;

/** Localized text for the local-lyrics editing controls. */
final class LocalLyricsI18n {
    /**
     * Needs a non-null language, because a switch on a null String throws NullPointerException.
     * Matching is exact and case-sensitive, so tags such as "PT", "pt-BR" or "zh" get the English
     * defaults. The map must allow put, and any entries already held under the six keys are
     * overwritten while other keys are left alone.
     */
    static void apply(final String language, final Map<String, String> strings) {
        // Each array lists, in this order: the import action label, the description of what a
        // saved file does, the remove action label, the saved notice, the removed notice and the
        // read-or-save error. For example, values[3] ends up under "lyrics.local.saved".
        final String[] values = switch (language) {
            // Chinese is split by region, so only "zh-CN" and "zh-TW" match; any other Chinese tag
            // falls through to English.
            case "zh-CN" -> new String[]{"导入歌词文件", "为当前歌曲保存 LRC 或 TXT 文件。优先显示，清除缓存后仍保留。", "删除当前歌曲的本地歌词", "本地歌词已保存。", "本地歌词已删除，正在重新加载在线歌词。", "无法读取或保存歌词。请选择不超过 1 MB 的 UTF-8 或 UTF-16 LRC/TXT 文件。"};
            case "zh-TW" -> new String[]{"匯入歌詞檔案", "為目前歌曲儲存 LRC 或 TXT 檔案。優先顯示，清除快取後仍保留。", "刪除目前歌曲的本機歌詞", "已儲存本機歌詞。", "已刪除本機歌詞，正在重新載入線上歌詞。", "無法讀取或儲存歌詞。請選擇不超過 1 MB 的 UTF-8 或 UTF-16 LRC/TXT 檔案。"};
            case "pt" -> new String[]{"Importar arquivo de letras", "Salve um LRC ou TXT para esta música. Ele tem prioridade e permanece após limpar o cache.", "Remover letras locais desta música", "Letras locais salvas.", "Letras locais removidas. Carregando letras online.", "Não foi possível ler ou salvar as letras. Escolha um LRC/TXT UTF-8 ou UTF-16 de até 1 MB."};
            case "es" -> new String[]{"Importar archivo de letras", "Guarda un LRC o TXT para esta canción. Tiene prioridad y se conserva al borrar la caché.", "Eliminar letras locales de esta canción", "Letras locales guardadas.", "Letras locales eliminadas. Cargando letras en línea.", "No se pudieron leer o guardar las letras. Elige un LRC/TXT UTF-8 o UTF-16 de hasta 1 MB."};
            case "fr" -> new String[]{"Importer un fichier de paroles", "Enregistrez un LRC ou TXT pour ce titre. Il est prioritaire et conservé après l’effacement du cache.", "Supprimer les paroles locales de ce titre", "Paroles locales enregistrées.", "Paroles locales supprimées. Chargement des paroles en ligne.", "Impossible de lire ou d’enregistrer les paroles. Choisissez un LRC/TXT UTF-8 ou UTF-16 de 1 Mo maximum."};
            case "de" -> new String[]{"Liedtextdatei importieren", "Speichere eine LRC- oder TXT-Datei für diesen Titel. Sie hat Vorrang und bleibt beim Leeren des Caches erhalten.", "Lokalen Liedtext dieses Titels entfernen", "Lokaler Liedtext gespeichert.", "Lokaler Liedtext entfernt. Online-Liedtext wird geladen.", "Liedtext konnte nicht gelesen oder gespeichert werden. Wähle eine UTF-8- oder UTF-16-LRC/TXT-Datei bis 1 MB."};
            case "it" -> new String[]{"Importa file del testo", "Salva un LRC o TXT per questo brano. Ha la priorità e resta dopo la pulizia della cache.", "Rimuovi testo locale del brano", "Testo locale salvato.", "Testo locale rimosso. Caricamento del testo online.", "Impossibile leggere o salvare il testo. Scegli un LRC/TXT UTF-8 o UTF-16 fino a 1 MB."};
            case "ja" -> new String[]{"歌詞ファイルを読み込む", "この曲に LRC または TXT を保存し、優先表示します。キャッシュを消しても残ります。", "この曲のローカル歌詞を削除", "ローカル歌詞を保存しました。", "ローカル歌詞を削除しました。オンライン歌詞を再取得します。", "歌詞を読み込むか保存できませんでした。1 MB 以下の UTF-8 または UTF-16 の LRC/TXT を選んでください。"};
            case "ko" -> new String[]{"가사 파일 불러오기", "현재 곡에 LRC 또는 TXT 파일을 저장해 우선 표시해요. 캐시를 지워도 유지됩니다.", "이 곡의 로컬 가사 삭제", "로컬 가사를 저장했어요.", "로컬 가사를 삭제했어요. 온라인 가사를 다시 불러옵니다.", "가사를 읽거나 저장하지 못했어요. 1MB 이하의 UTF-8 또는 UTF-16 LRC/TXT 파일을 선택해 주세요."};
            case "hi" -> new String[]{"गीत फ़ाइल आयात करें", "इस गाने के लिए LRC या TXT सहेजें। इसे प्राथमिकता मिलेगी और कैश मिटाने पर भी यह रहेगा।", "इस गाने के स्थानीय बोल हटाएँ", "स्थानीय बोल सहेजे गए।", "स्थानीय बोल हटा दिए गए। ऑनलाइन बोल फिर लोड हो रहे हैं।", "बोल पढ़े या सहेजे नहीं जा सके। 1 MB तक की UTF-8 या UTF-16 LRC/TXT फ़ाइल चुनें।"};
            case "tr" -> new String[]{"Şarkı sözü dosyası içe aktar", "Bu parça için LRC veya TXT kaydet. Öncelikli gösterilir ve önbellek temizlendiğinde korunur.", "Bu parçanın yerel sözlerini kaldır", "Yerel sözler kaydedildi.", "Yerel sözler kaldırıldı. Çevrimiçi sözler yeniden yükleniyor.", "Sözler okunamadı veya kaydedilemedi. En fazla 1 MB boyutunda UTF-8 veya UTF-16 LRC/TXT seçin."};
            case "ru" -> new String[]{"Импортировать файл текста", "Сохраните LRC или TXT для этой песни. Он имеет приоритет и не удаляется при очистке кэша.", "Удалить локальный текст этой песни", "Локальный текст сохранён.", "Локальный текст удалён. Загружается текст из интернета.", "Не удалось прочитать или сохранить текст. Выберите LRC/TXT в UTF-8 или UTF-16 размером до 1 МБ."};
            case "ar" -> new String[]{"استيراد ملف كلمات", "احفظ ملف LRC أو TXT لهذه الأغنية. له الأولوية ويبقى بعد مسح ذاكرة التخزين المؤقت.", "حذف الكلمات المحلية لهذه الأغنية", "تم حفظ الكلمات المحلية.", "تم حذف الكلمات المحلية. جارٍ تحميل الكلمات عبر الإنترنت.", "تعذرت قراءة الكلمات أو حفظها. اختر ملف LRC/TXT بترميز UTF-8 أو UTF-16 بحجم لا يتجاوز 1 MB."};
            case "bn" -> new String[]{"গানের কথা ফাইল আমদানি করুন", "এই গানের জন্য LRC বা TXT সংরক্ষণ করুন। এটি আগে দেখানো হবে এবং ক্যাশ মুছলেও থাকবে।", "এই গানের স্থানীয় কথা সরান", "স্থানীয় গানের কথা সংরক্ষিত হয়েছে।", "স্থানীয় কথা সরানো হয়েছে। অনলাইন কথা আবার লোড হচ্ছে।", "গানের কথা পড়া বা সংরক্ষণ করা যায়নি। সর্বোচ্চ 1 MB-এর UTF-8 বা UTF-16 LRC/TXT ফাইল বেছে নিন।"};
            case "fa" -> new String[]{"وارد کردن فایل متن آهنگ", "برای این آهنگ فایل LRC یا TXT ذخیره کنید. اولویت دارد و با پاک کردن حافظهٔ نهان حذف نمی\u200cشود.", "حذف متن محلی این آهنگ", "متن محلی ذخیره شد.", "متن محلی حذف شد. متن آنلاین دوباره بارگیری می\u200cشود.", "خواندن یا ذخیرهٔ متن ممکن نشد. فایل LRC/TXT با کدگذاری UTF-8 یا UTF-16 و حجم حداکثر ۱ مگابایت انتخاب کنید."};
            case "cs" -> new String[]{"Importovat soubor textu", "Uložte LRC nebo TXT pro tuto skladbu. Má přednost a zůstane i po vymazání mezipaměti.", "Odstranit místní text této skladby", "Místní text byl uložen.", "Místní text byl odstraněn. Načítá se text z internetu.", "Text nelze přečíst nebo uložit. Vyberte LRC/TXT v UTF-8 nebo UTF-16 do 1 MB."};
            case "th" -> new String[]{"นำเข้าไฟล์เนื้อเพลง", "บันทึก LRC หรือ TXT สำหรับเพลงนี้ โดยจะแสดงก่อนและยังคงอยู่เมื่อล้างแคช", "ลบเนื้อเพลงในเครื่องของเพลงนี้", "บันทึกเนื้อเพลงในเครื่องแล้ว", "ลบเนื้อเพลงในเครื่องแล้ว กำลังโหลดเนื้อเพลงออนไลน์อีกครั้ง", "อ่านหรือบันทึกเนื้อเพลงไม่ได้ โปรดเลือกไฟล์ LRC/TXT แบบ UTF-8 หรือ UTF-16 ขนาดไม่เกิน 1 MB"};
            case "ms" -> new String[]{"Import fail lirik", "Simpan LRC atau TXT untuk lagu ini. Fail diberi keutamaan dan kekal selepas cache dikosongkan.", "Padam lirik setempat lagu ini", "Lirik setempat disimpan.", "Lirik setempat dipadam. Memuat semula lirik dalam talian.", "Tidak dapat membaca atau menyimpan lirik. Pilih LRC/TXT UTF-8 atau UTF-16 sehingga 1 MB."};
            case "id" -> new String[]{"Impor berkas lirik", "Simpan LRC atau TXT untuk lagu ini. Berkas diprioritaskan dan tetap ada setelah cache dihapus.", "Hapus lirik lokal lagu ini", "Lirik lokal disimpan.", "Lirik lokal dihapus. Memuat kembali lirik daring.", "Tidak dapat membaca atau menyimpan lirik. Pilih LRC/TXT UTF-8 atau UTF-16 hingga 1 MB."};
            case "vi" -> new String[]{"Nhập tệp lời bài hát", "Lưu LRC hoặc TXT cho bài này. Tệp được ưu tiên và vẫn còn khi xóa bộ nhớ đệm.", "Xóa lời cục bộ của bài này", "Đã lưu lời cục bộ.", "Đã xóa lời cục bộ. Đang tải lại lời trực tuyến.", "Không thể đọc hoặc lưu lời. Chọn tệp LRC/TXT UTF-8 hoặc UTF-16 tối đa 1 MB."};
            case "sv" -> new String[]{"Importera textfil", "Spara en LRC- eller TXT-fil för den här låten. Den prioriteras och behålls när cachen rensas.", "Ta bort lokal text för låten", "Lokal text sparad.", "Lokal text borttagen. Hämtar text online igen.", "Kunde inte läsa eller spara texten. Välj en LRC/TXT i UTF-8 eller UTF-16 på högst 1 MB."};
            // Any tag not listed above, including "en", lands here, so an unknown language still
            // fills all six keys rather than leaving them missing from the map.
            default -> new String[]{"Import lyrics file", "Save an LRC or TXT file for this track. It takes priority and survives cache clearing.", "Remove local lyrics for this track", "Local lyrics saved.", "Local lyrics removed. Loading online lyrics again.", "Could not read or save lyrics. Choose a UTF-8 or UTF-16 LRC/TXT file up to 1 MB."};
        };
        // Adding a key means adding a matching entry at the same position in every value array. If
        // one array is shorter than this one, the loop below throws ArrayIndexOutOfBoundsException
        // for that language only. Extra trailing values in an array are silently ignored.
        final String[] keys = {"lyrics.local.import", "lyrics.local.description", "lyrics.local.remove", "lyrics.local.saved", "lyrics.local.removed", "lyrics.local.error"};
        // The loop runs over keys.length, so position alone decides pairing. For example, with
        // "de" at index 4 the map gets "lyrics.local.removed" mapped to "Lokaler Liedtext
        // entfernt. Online-Liedtext wird geladen."
        for (int index = 0; index < keys.length; index++) strings.put(keys[index], values[index]);
    }
}
