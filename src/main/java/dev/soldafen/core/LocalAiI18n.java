/*
 * Writes the Local AI interface text for one locale into a caller's string map, with a table for
 * each of twenty-one locale tags and English for every other tag. KEYS fixes the order of the
 * message keys. values picks the table by an exact match on the locale string and builds a new
 * array whose entries follow that same order. apply then walks KEYS and the array in step, putting
 * key i with entry i into the map. KEYS is the only state the class holds, and values caches
 * nothing between calls.
 */
package dev.soldafen.core;

import java.util.Map;

/** Localised Local AI strings; locales without a table get the English ones. */
final class LocalAiI18n {
    /**
     * Position i here, counted from 0, names the message that entry i of each array returned by
     * values holds, so the order works as a contract. Inserting, removing or moving a key needs
     * the same change at the same position in every table below. For example, position 0 pairs
     * with the provider description, position 18 with local_ai.cancel and position 40 with
     * local_ai.error_delete. apply loops up to KEYS.length, so this array, not the tables, decides
     * how many keys get written.
     */
    static final String[] KEYS = {
            "provider.desc.local-ai",
            "local_ai.quality",
            "local_ai.tier_light",
            "local_ai.tier_medium",
            "local_ai.tier_high",
            "local_ai.tier_hint",
            "local_ai.tier_downloaded",
            "local_ai.idle_unload",
            "local_ai.idle_after",
            "local_ai.idle_after_hours",
            "local_ai.idle_never",
            "local_ai.status_not_downloaded",
            "local_ai.status_downloading",
            "local_ai.status_downloaded",
            "local_ai.status_loading",
            "local_ai.status_ready",
            "local_ai.status_error",
            "local_ai.download",
            "local_ai.cancel",
            "local_ai.unload",
            "local_ai.remove",
            "local_ai.confirm_remove",
            "local_ai.test",
            "local_ai.test_total_time",
            "local_ai.test_speed",
            "local_ai.test_speed_unavailable",
            "local_ai.test_speed_scope",
            "local_ai.test_smaller_hint",
            "local_ai.privacy",
            "local_ai.not_ready",
            "local_ai.unsupported_language",
            "local_ai.download_busy",
            "local_ai.needs_android9",
            "local_ai.needs_arm64",
            "local_ai.performance_note",
            "local_ai.error_engine",
            "local_ai.error_load",
            "local_ai.error_translate",
            "local_ai.error_download",
            "local_ai.error_download_http",
            "local_ai.error_delete"
    };

    /**
     * Every member is static; the private constructor stops code outside the class from creating
     * an instance.
     */
    private LocalAiI18n() {}

    /**
     * Puts every key in KEYS into base with the text for locale, replacing any value base already
     * holds under those keys and leaving all other entries alone. base must support put. A null
     * locale makes the string switch in values throw NullPointerException before anything is
     * written. Example: apply("fr", m) stores "Annuler" under local_ai.cancel, while
     * apply("fr-CA", m) stores "Cancel", because only the exact tag fr has a French table.
     */
    static void apply(String locale, Map<String, String> base) {
        // Looked up once per call rather than once per key. The array is built fresh by values, so
        // holding it here shares nothing with other callers or with later calls.
        String[] values = values(locale);
        // Keys and texts are paired by index only, and nothing compares the two lengths. A table
        // shorter than KEYS throws ArrayIndexOutOfBoundsException partway through, after the
        // earlier keys were already put. Entries past KEYS.length are never read. With the keys
        // listed above, i runs from 0 to 40; for "de", i = 19 writes "Arbeitsspeicher freigeben"
        // under local_ai.unload.
        for (int i = 0; i < KEYS.length; i++) base.put(KEYS[i], values[i]);
    }

    /**
     * Returns a new array ordered like KEYS for the given locale. A switch on a String compares
     * with equals, so the match is exact and case-sensitive: "ja" matches, but "JA", "ja-JP" and
     * "zh" fall through to the English default. Placeholders in braces, such as {percent},
     * {device} or {language}, come back unfilled. Each translation carries the same placeholder
     * names as its English counterpart at that position.
     */
    private static String[] values(String locale) {
        // The case labels mix two forms. Chinese uses language-region tags, and every other
        // language uses a bare language code, so what counts as a match depends on how the caller
        // spells the tag.
        switch (locale) {
            // Only the exact tag zh-CN selects Simplified Chinese. A bare zh, or a tag such as
            // zh-SG, matches no case and gets English.
            case "zh-CN":
                // Simplified Chinese. Entries sit several to a source line, so an entry's key
                // comes from its place in the whole list, not from its line. Here positions 8 and
                // 9, "{minutes} 分钟后" and "{hours} 小时后", are the two idle-timeout labels. Position
                // 12, "正在下载 {percent}% · {loaded} / {total} MB", becomes
                // local_ai.status_downloading.
                return new String[]{
                        "在此设备上运行的翻译专用本地 AI。无需 API 密钥，歌词绝不会离开您的设备。",
                        "翻译质量", "本地轻量", "本地中等", "本地高质量",
                        "质量越高，翻译越准确，但会占用更多存储空间和内存。",
                        "已下载", "闲置时释放内存", "{minutes} 分钟后", "{hours} 小时后", "从不",
                        "尚未下载。下载一次模型，即可在此设备上翻译。",
                        "正在下载 {percent}% · {loaded} / {total} MB",
                        "已下载 · 翻译时加载到内存", "正在加载到内存…", "就绪 · {device}", "错误：{error}",
                        "下载模型 ({size})", "取消", "释放内存", "删除模型", "再次点击即可删除",
                        "测试翻译", "总耗时：{seconds}秒", "{speed} 输出词元/秒 · {tokens} 词元 · 解码 {seconds}秒",
                        "无法获取本次测试的输出速度。",
                        "仅测量解码时间，不包括下载、加载和提示词处理。速度因设备、预设和文本而异。",
                        "如果感觉较慢，可以试试更小的预设 {tier}；速度和质量可能有所不同。",
                        "歌词仅在此设备上翻译，绝不会发送到任何地方。模型 (Hugging Face) 只需下载一次。",
                        "本地模型尚未就绪。请先在 设置 > AI 提供商 > Local AI 中下载模型。",
                        "本地模型无法翻译成{language}。", "请等待模型下载完成后再试。",
                        "Local AI 需要 Android 9 或更高版本。", "Local AI 仅支持 64-bit ARM 设备。",
                        "运行速度和稳定性在很大程度上取决于设备性能。如果不是高端设备，不建议使用。",
                        "无法在此设备上启动 Local AI 引擎。", "无法加载模型。请关闭其他应用或选择较低的翻译质量后重试。",
                        "Local AI 在翻译时中断，请重试。", "无法下载模型。请检查网络连接和可用存储空间后重试。",
                        "无法下载模型（HTTP {status}）。请稍后重试。", "无法删除模型文件。"
                };
            // Traditional Chinese is chosen only by zh-TW. Tags such as zh-HK or zh-Hant match
            // neither Chinese case and fall to English.
            case "zh-TW":
                // Traditional Chinese table. The full-width colon in "錯誤：{error}" at position 16
                // is part of the text, and the {error} placeholder after it keeps its English
                // spelling. Position 21, "再按一次即可刪除", pairs with local_ai.confirm_remove. Position
                // 40, the last entry, pairs with local_ai.error_delete.
                return new String[]{
                        "在此裝置上執行的翻譯專用本機 AI。不需要 API 金鑰，歌詞絕不會離開您的裝置。",
                        "翻譯品質", "本機輕量", "本機中等", "本機高品質",
                        "品質越高，翻譯越準確，但會佔用更多儲存空間和記憶體。",
                        "已下載", "閒置時釋放記憶體", "{minutes} 分鐘後", "{hours} 小時後", "永不",
                        "尚未下載。只要下載一次模型，即可在此裝置上翻譯。",
                        "正在下載 {percent}% · {loaded} / {total} MB",
                        "已下載 · 翻譯時載入記憶體", "正在載入記憶體…", "就緒 · {device}", "錯誤：{error}",
                        "下載模型 ({size})", "取消", "釋放記憶體", "刪除模型", "再按一次即可刪除",
                        "測試翻譯", "總耗時：{seconds}秒", "{speed} 輸出詞元/秒 · {tokens} 詞元 · 解碼 {seconds}秒",
                        "無法取得本次測試的輸出速度。",
                        "僅測量解碼時間，不包含下載、載入和提示詞處理。速度因裝置、預設和文字而異。",
                        "如果覺得較慢，可以試試更小的預設 {tier}；速度和品質可能有所不同。",
                        "歌詞只會在此裝置上翻譯，絕不會傳送到任何地方。模型 (Hugging Face) 只需下載一次。",
                        "本機模型尚未就緒。請先在 設定 > AI 提供者 > Local AI 中下載模型。",
                        "本機模型無法翻譯成{language}。", "請等模型下載完成後再試一次。",
                        "Local AI 需要 Android 9 或以上版本。", "Local AI 僅支援 64-bit ARM 裝置。",
                        "執行速度與穩定性很大程度取決於裝置效能。如果不是高階裝置，不建議使用。",
                        "無法在這部裝置上啟動 Local AI 引擎。", "無法載入模型。請關閉其他應用程式或選擇較低的翻譯品質後再試一次。",
                        "Local AI 在翻譯時中斷，請再試一次。", "無法下載模型。請檢查網路連線和可用儲存空間後再試一次。",
                        "無法下載模型（HTTP {status}）。請稍後再試。", "無法刪除模型檔案。"
                };
            // Japanese is matched by the bare code ja. A regional form such as ja-JP is not equal
            // to it and gets English.
            case "ja":
                // Japanese table. Position 10, "解放しない", is the idle-timeout option
                // local_ai.idle_never. At position 24 the word for output comes before {speed}, so
                // the placeholders need not sit where they do in the English sentence. The long
                // error messages from position 35 onward each take a source line of their own, but
                // that layout has no effect on which key they get.
                return new String[]{
                        "このデバイス上で動作する翻訳専用のローカルAIです。APIキーは不要で、歌詞がお使いのデバイスの外に送信されることはありません。",
                        "翻訳品質", "ローカル ライト", "ローカル ミディアム", "ローカル ハイ",
                        "品質が高いほど翻訳が正確になりますが、ストレージとメモリの使用量が増えます。",
                        "ダウンロード済み", "未使用時にメモリを解放", "{minutes}分後", "{hours}時間後", "解放しない",
                        "まだダウンロードされていません。モデルを一度ダウンロードすると、このデバイスで翻訳できます。",
                        "ダウンロード中 {percent}% · {loaded} / {total} MB",
                        "ダウンロード済み · 翻訳時にメモリへ読み込みます", "メモリに読み込み中…",
                        "準備完了 · {device}", "エラー: {error}", "モデルをダウンロード ({size})",
                        "キャンセル", "メモリを解放", "モデルを削除",
                        "もう一度タップすると削除します", "翻訳をテスト", "合計: {seconds}秒",
                        "出力 {speed} トークン/秒 · {tokens} トークン · デコード {seconds}秒",
                        "このテストの出力速度は測定できません。",
                        "デコード時間のみを測定し、ダウンロード、読み込み、プロンプト処理は含みません。速度はデバイス、プリセット、テキストによって変わります。",
                        "遅く感じる場合は、より小さいプリセットの {tier} をお試しください。速度と品質は変わる場合があります。",
                        "歌詞はこのデバイス上で翻訳され、外部に送信されることはありません。モデル (Hugging Face) のダウンロードは最初の一度だけです。",
                        "ローカルモデルの準備がまだできていません。設定 > AIプロバイダー > Local AI で先にモデルをダウンロードしてください。",
                        "ローカルモデルは{language}への翻訳に対応していません。",
                        "モデルのダウンロードが完了してから、もう一度お試しください。",
                        "Local AI を使うには Android 9 以降が必要です。",
                        "Local AI は 64-bit ARM デバイスでのみ使用できます。",
                        "速度と安定性はデバイスの性能によって大きく変わります。ハイエンドのデバイスでない場合はおすすめしません。",
                        "このデバイスでLocal AIエンジンを起動できませんでした。",
                        "モデルを読み込めませんでした。ほかのアプリを閉じるか、より低い翻訳品質を選んでからもう一度お試しください。",
                        "翻訳中にLocal AIが停止しました。もう一度お試しください。",
                        "モデルをダウンロードできませんでした。通信状況と空き容量を確認してから、もう一度お試しください。",
                        "モデルをダウンロードできませんでした（HTTP {status}）。しばらくしてからもう一度お試しください。",
                        "モデルファイルを削除できませんでした。"
                };
            // Korean is matched by the bare code ko. ko-KR and other variants do not equal it and
            // get English.
            case "ko":
                // Korean table. At position 12 the placeholder {total} runs straight into "MB"
                // with no space, unlike most other tables; the spacing is only text and the
                // placeholder name is unchanged. Position 18, "중단", is the cancel label, and
                // position 6, "받음", is the downloaded badge local_ai.tier_downloaded.
                return new String[]{
                        "이 기기에서 직접 실행되는 번역 전용 로컬 AI입니다. API 키가 필요 없고 가사가 외부로 전송되지 않습니다.",
                        "번역 품질", "로컬 라이트", "로컬 미디엄", "로컬 하이",
                        "품질이 높을수록 번역이 정확하지만 저장 공간과 메모리를 더 씁니다.",
                        "받음", "사용하지 않을 때 메모리 해제", "{minutes}분 후", "{hours}시간 후", "해제하지 않음",
                        "모델이 아직 없습니다. 한 번 내려받으면 이 기기에서 바로 번역합니다.",
                        "다운로드 중 {percent}% · {loaded} / {total}MB",
                        "다운로드됨 · 번역할 때 메모리에 올립니다",
                        "메모리에 올리는 중…", "준비됨 · {device}", "오류: {error}",
                        "모델 받기 ({size})", "중단", "메모리 해제", "모델 삭제",
                        "한 번 더 누르면 삭제됩니다", "번역 테스트", "전체: {seconds}초",
                        "{speed} 토큰/초 · {tokens} 토큰 · 디코딩 {seconds}초",
                        "이 테스트의 출력 속도를 측정할 수 없습니다.",
                        "디코딩 시간만 측정하며 다운로드, 로딩, 프롬프트 처리는 제외합니다. 속도는 기기, 프리셋, 텍스트에 따라 달라집니다.",
                        "느리게 느껴진다면 더 작은 프리셋인 {tier}을(를) 시도해 보세요. 속도와 품질은 달라질 수 있습니다.",
                        "가사는 이 기기에서만 번역되며 외부로 전송되지 않습니다. 모델(Hugging Face)은 처음 한 번만 내려받습니다.",
                        "로컬 모델이 아직 준비되지 않았습니다. 설정 > AI 제공자 > Local AI에서 모델을 먼저 받아 주세요.",
                        "로컬 모델은 {language}(으)로 번역할 수 없습니다.",
                        "모델 다운로드가 끝난 뒤 다시 시도해 주세요.",
                        "Local AI를 사용하려면 Android 9 이상이 필요합니다.",
                        "Local AI는 64-bit ARM 기기에서만 사용할 수 있습니다.",
                        "기기 성능에 따라 속도와 안정성이 크게 달라집니다. 고사양 기기가 아니라면 사용을 권장하지 않습니다.",
                        "이 기기에서 Local AI 엔진을 시작하지 못했습니다.",
                        "모델을 불러오지 못했습니다. 다른 앱을 닫거나 더 낮은 번역 품질을 선택한 뒤 다시 시도해 주세요.",
                        "번역 중 Local AI가 중단되었습니다. 다시 시도해 주세요.",
                        "모델을 받지 못했습니다. 네트워크 연결과 저장 공간을 확인한 뒤 다시 시도해 주세요.",
                        "모델을 받지 못했습니다(HTTP {status}). 잠시 후 다시 시도해 주세요.",
                        "모델 파일을 삭제하지 못했습니다."
                };
            // Spanish is matched by the bare code es. es-ES, es-419 and es-MX each differ from it
            // and get English.
            case "es":
                // Spanish table. Position 17, "Descargar modelo ({size})", pairs with
                // local_ai.download, and position 21, "Toca de nuevo para eliminar", with
                // local_ai.confirm_remove. The settings path at position 29 names the menus in
                // Spanish but keeps "Local AI" as written in English.
                return new String[]{
                        "IA local solo para traducción que se ejecuta en este dispositivo. No necesita clave de API y las letras nunca salen de tu dispositivo.",
                        "Calidad de traducción", "Local Ligera", "Local Media", "Local Alta",
                        "Una calidad más alta traduce con más precisión, pero usa más almacenamiento y memoria.",
                        "Descargado", "Liberar memoria tras inactividad", "Después de {minutes} min", "Después de {hours} h", "Nunca",
                        "Aún no se ha descargado. Descarga el modelo una vez para traducir en este dispositivo.",
                        "Descargando {percent}% · {loaded} / {total} MB",
                        "Descargado · Se carga en memoria al traducir", "Cargando en memoria…", "Listo · {device}", "Error: {error}",
                        "Descargar modelo ({size})", "Cancelar", "Liberar memoria", "Eliminar modelo", "Toca de nuevo para eliminar",
                        "Probar traducción", "Total: {seconds}s", "{speed} tokens de salida/s · {tokens} tokens · {seconds}s de decodificación",
                        "La velocidad de salida no está disponible para esta prueba.",
                        "Solo decodificación; excluye descarga, carga y procesamiento del prompt. La velocidad varía según el dispositivo, el preajuste y el texto.",
                        "Si te parece lento, prueba {tier}, un preajuste más pequeño; la velocidad y la calidad pueden variar.",
                        "Las letras se traducen en este dispositivo y nunca se envían a ningún sitio. El modelo (Hugging Face) se descarga una sola vez.",
                        "El modelo local aún no está listo. Descárgalo primero en Ajustes > Proveedores de IA > Local AI.",
                        "El modelo local no puede traducir al {language}.", "Espera a que termine la descarga del modelo y vuelve a intentarlo.",
                        "Local AI necesita Android 9 o posterior.", "Local AI solo funciona en dispositivos 64-bit ARM.",
                        "La velocidad y la estabilidad dependen mucho del rendimiento de tu dispositivo. No se recomienda si tu dispositivo no es de gama alta.",
                        "No se pudo iniciar el motor de Local AI en este dispositivo.", "No se pudo cargar el modelo. Cierra otras apps o elige una calidad de traducción más baja y vuelve a intentarlo.",
                        "Local AI se detuvo mientras traducía. Vuelve a intentarlo.", "No se pudo descargar el modelo. Comprueba la conexión y el espacio libre y vuelve a intentarlo.",
                        "No se pudo descargar el modelo (HTTP {status}). Vuelve a intentarlo más tarde.", "No se pudo eliminar el archivo del modelo."
                };
            // French is matched by the bare code fr. fr-FR and fr-CA do not equal it and get
            // English.
            case "fr":
                // French table. The space before the colon in "Erreur : {error}" at position 16
                // and "Total : {seconds}s" at position 23 belongs to the text. Position 24, the
                // speed line, reuses the {seconds} name from position 23 for the decoding time.
                // Position 40 is the delete-failure message.
                return new String[]{
                        "IA locale dédiée à la traduction, exécutée sur cet appareil. Aucune clé API requise, et les paroles ne quittent jamais votre appareil.",
                        "Qualité de traduction", "Locale Légère", "Locale Moyenne", "Locale Élevée",
                        "Une qualité supérieure traduit plus précisément, mais utilise plus d'espace de stockage et de mémoire.",
                        "Téléchargé", "Libérer la mémoire en cas d'inactivité", "Après {minutes} min", "Après {hours} h", "Jamais",
                        "Pas encore téléchargé. Téléchargez le modèle une fois pour traduire sur cet appareil.",
                        "Téléchargement {percent}% · {loaded} / {total} MB",
                        "Téléchargé · Chargé en mémoire lors de la traduction", "Chargement en mémoire…", "Prêt · {device}", "Erreur : {error}",
                        "Télécharger le modèle ({size})", "Annuler", "Libérer la mémoire", "Supprimer le modèle", "Touchez à nouveau pour supprimer",
                        "Tester la traduction", "Total : {seconds}s", "{speed} tokens de sortie/s · {tokens} tokens · {seconds}s de décodage",
                        "La vitesse de sortie est indisponible pour ce test.",
                        "Décodage uniquement ; hors téléchargement, chargement et traitement du prompt. La vitesse varie selon l’appareil, le préréglage et le texte.",
                        "Si cela vous semble lent, essayez {tier}, un préréglage plus petit ; la vitesse et la qualité peuvent varier.",
                        "Les paroles sont traduites sur cet appareil et ne sont jamais envoyées ailleurs. Le modèle (Hugging Face) n'est téléchargé qu'une seule fois.",
                        "Le modèle local n'est pas encore prêt. Téléchargez-le d'abord dans Paramètres > Fournisseurs d'IA > Local AI.",
                        "Le modèle local ne peut pas traduire en {language}.", "Attendez la fin du téléchargement du modèle, puis réessayez.",
                        "Local AI nécessite Android 9 ou une version ultérieure.", "Local AI fonctionne uniquement sur les appareils 64-bit ARM.",
                        "La vitesse et la stabilité dépendent fortement des performances de votre appareil. Déconseillé si votre appareil n'est pas haut de gamme.",
                        "Impossible de démarrer le moteur Local AI sur cet appareil.", "Impossible de charger le modèle. Fermez d'autres applis ou choisissez une qualité de traduction inférieure, puis réessayez.",
                        "Local AI s'est arrêté pendant la traduction. Veuillez réessayer.", "Impossible de télécharger le modèle. Vérifiez votre connexion et l'espace de stockage libre, puis réessayez.",
                        "Impossible de télécharger le modèle (HTTP {status}). Réessayez plus tard.", "Impossible de supprimer le fichier du modèle."
                };
            // German is matched by the bare code de. de-DE, de-AT and de-CH differ from it and get
            // English.
            case "de":
                // German table. Positions 2 to 4, "Lokal Leicht", "Lokal Mittel" and "Lokal Hoch",
                // map to the three quality tiers in KEYS order. Position 8, "Nach {minutes} Min.",
                // ends with the abbreviation's own full stop. Position 39 keeps {status} inside
                // "(HTTP {status})".
                return new String[]{
                        "Lokale KI nur für Übersetzungen, die direkt auf diesem Gerät läuft. Kein API-Schlüssel nötig, und Songtexte verlassen nie Ihr Gerät.",
                        "Übersetzungsqualität", "Lokal Leicht", "Lokal Mittel", "Lokal Hoch",
                        "Höhere Qualität übersetzt genauer, benötigt aber mehr Speicherplatz und Arbeitsspeicher.",
                        "Heruntergeladen", "Arbeitsspeicher bei Inaktivität freigeben", "Nach {minutes} Min.", "Nach {hours} Std.", "Nie",
                        "Noch nicht heruntergeladen. Laden Sie das Modell einmal herunter, um auf diesem Gerät zu übersetzen.",
                        "Herunterladen {percent}% · {loaded} / {total} MB",
                        "Heruntergeladen · Wird beim Übersetzen in den Arbeitsspeicher geladen", "Wird in den Arbeitsspeicher geladen…", "Bereit · {device}", "Fehler: {error}",
                        "Modell herunterladen ({size})", "Abbrechen", "Arbeitsspeicher freigeben", "Modell löschen", "Zum Löschen erneut tippen",
                        "Übersetzung testen", "Gesamt: {seconds}s", "{speed} Ausgabe-Token/s · {tokens} Token · {seconds}s Dekodierung",
                        "Die Ausgabegeschwindigkeit ist für diesen Test nicht verfügbar.",
                        "Nur Dekodierung; ohne Download, Laden und Prompt-Verarbeitung. Die Geschwindigkeit hängt von Gerät, Voreinstellung und Text ab.",
                        "Falls es langsam wirkt, versuche {tier}, eine kleinere Voreinstellung; Geschwindigkeit und Qualität können variieren.",
                        "Songtexte werden auf diesem Gerät übersetzt und nirgendwohin gesendet. Das Modell (Hugging Face) wird nur einmal heruntergeladen.",
                        "Das lokale Modell ist noch nicht bereit. Laden Sie es zuerst unter Einstellungen > KI-Anbieter > Local AI herunter.",
                        "Das lokale Modell unterstützt die Zielsprache {language} nicht.", "Warten Sie, bis der Modell-Download abgeschlossen ist, und versuchen Sie es dann erneut.",
                        "Local AI benötigt Android 9 oder neuer.", "Local AI läuft nur auf Geräten mit 64-bit ARM.",
                        "Geschwindigkeit und Stabilität hängen stark von der Leistung Ihres Geräts ab. Nur für leistungsstarke Geräte empfohlen.",
                        "Die Engine von Local AI konnte auf diesem Gerät nicht gestartet werden.", "Das Modell konnte nicht geladen werden. Schließen Sie andere Apps oder wählen Sie eine niedrigere Übersetzungsqualität und versuchen Sie es erneut.",
                        "Local AI wurde beim Übersetzen unterbrochen. Bitte versuchen Sie es erneut.", "Das Modell konnte nicht heruntergeladen werden. Prüfen Sie die Verbindung und den freien Speicherplatz und versuchen Sie es erneut.",
                        "Das Modell konnte nicht heruntergeladen werden (HTTP {status}). Bitte versuchen Sie es später erneut.", "Die Modelldatei konnte nicht gelöscht werden."
                };
            // Portuguese is matched only by the bare code pt. pt-BR and pt-PT are both different
            // strings and get English.
            case "pt":
                // Portuguese table. Positions 17 to 21 run "Baixar modelo ({size})", "Cancelar",
                // "Liberar memória", "Excluir modelo" and "Toque novamente para excluir". These
                // map in turn to download, cancel, unload, remove and confirm_remove.
                return new String[]{
                        "IA local só para tradução, executada neste dispositivo. Não precisa de chave de API, e as letras nunca saem do seu dispositivo.",
                        "Qualidade da tradução", "Local Leve", "Local Média", "Local Alta",
                        "Qualidade mais alta traduz com mais precisão, mas usa mais armazenamento e memória.",
                        "Baixado", "Liberar memória quando ocioso", "Após {minutes} min", "Após {hours} h", "Nunca",
                        "Ainda não baixado. Baixe o modelo uma vez para traduzir neste dispositivo.",
                        "Baixando {percent}% · {loaded} / {total} MB",
                        "Baixado · Carregado na memória ao traduzir", "Carregando na memória…", "Pronto · {device}", "Erro: {error}",
                        "Baixar modelo ({size})", "Cancelar", "Liberar memória", "Excluir modelo", "Toque novamente para excluir",
                        "Testar tradução", "Total: {seconds}s", "{speed} tokens de saída/s · {tokens} tokens · {seconds}s de descodificação",
                        "A velocidade de saída não está disponível para este teste.",
                        "Apenas descodificação; exclui transferência, carregamento e processamento do prompt. A velocidade varia conforme o dispositivo, a predefinição e o texto.",
                        "Se parecer lento, experimente {tier}, uma predefinição menor; a velocidade e a qualidade podem variar.",
                        "As letras são traduzidas neste dispositivo e nunca são enviadas a lugar nenhum. O modelo (Hugging Face) é baixado apenas uma vez.",
                        "O modelo local ainda não está pronto. Baixe-o primeiro em Configurações > Provedores de IA > Local AI.",
                        "O modelo local não pode traduzir para o {language}.", "Aguarde o download do modelo terminar e tente novamente.",
                        "O Local AI requer o Android 9 ou superior.", "O Local AI só funciona em dispositivos 64-bit ARM.",
                        "A velocidade e a estabilidade dependem muito do desempenho do seu dispositivo. Não é recomendado se o seu dispositivo não for topo de linha.",
                        "Não foi possível iniciar o mecanismo do Local AI neste dispositivo.", "Não foi possível carregar o modelo. Feche outros apps ou escolha uma qualidade de tradução menor e tente novamente.",
                        "O Local AI parou durante a tradução. Tente novamente.", "Não foi possível baixar o modelo. Verifique a conexão e o espaço livre e tente novamente.",
                        "Não foi possível baixar o modelo (HTTP {status}). Tente novamente mais tarde.", "Não foi possível excluir o arquivo do modelo."
                };
            // Russian is matched by the bare code ru. ru-RU does not equal it and gets English.
            case "ru":
                // Russian table. At position 30 the {language} placeholder sits inside guillemets,
                // «{language}». The placeholder name inside the quotes is unchanged. Position 31
                // is the busy-download message local_ai.download_busy. Positions 12 and 23 keep
                // {percent}, {loaded}, {total} and {seconds} as spelled in English.
                return new String[]{
                        "Локальный ИИ только для перевода, работающий прямо на этом устройстве. Ключ API не нужен, а тексты песен никогда не покидают ваше устройство.",
                        "Качество перевода", "Локальный лёгкий", "Локальный средний", "Локальный высокий",
                        "Чем выше качество, тем точнее перевод, но тем больше требуется места в хранилище и памяти.",
                        "Скачано", "Освобождать память при простое", "Через {minutes} мин", "Через {hours} ч", "Никогда",
                        "Модель ещё не скачана. Скачайте её один раз, чтобы переводить на этом устройстве.",
                        "Скачивание {percent}% · {loaded} / {total} MB",
                        "Скачано · Загружается в память при переводе", "Загрузка в память…", "Готово · {device}", "Ошибка: {error}",
                        "Скачать модель ({size})", "Отмена", "Освободить память", "Удалить модель", "Нажмите ещё раз, чтобы удалить",
                        "Проверить перевод", "Всего: {seconds}с", "{speed} выходных токенов/с · {tokens} токенов · декодирование {seconds}с",
                        "Скорость вывода для этого теста недоступна.",
                        "Только декодирование; без скачивания, загрузки и обработки запроса. Скорость зависит от устройства, настройки и текста.",
                        "Если работа кажется медленной, попробуйте меньший вариант {tier}; скорость и качество могут отличаться.",
                        "Тексты песен переводятся на этом устройстве и никуда не отправляются. Модель (Hugging Face) скачивается только один раз.",
                        "Локальная модель ещё не готова. Сначала скачайте её в разделе Настройки > Провайдеры ИИ > Local AI.",
                        "Локальная модель не поддерживает перевод на язык «{language}».", "Дождитесь окончания скачивания модели и повторите попытку.",
                        "Для Local AI нужен Android 9 или новее.", "Local AI работает только на устройствах с 64-bit ARM.",
                        "Скорость и стабильность сильно зависят от производительности вашего устройства. Рекомендуется только для мощных устройств.",
                        "Не удалось запустить движок Local AI на этом устройстве.", "Не удалось загрузить модель. Закройте другие приложения или выберите более низкое качество перевода и повторите попытку.",
                        "Local AI остановился во время перевода. Повторите попытку.", "Не удалось скачать модель. Проверьте подключение и свободное место, затем повторите попытку.",
                        "Не удалось скачать модель (HTTP {status}). Повторите попытку позже.", "Не удалось удалить файл модели."
                };
            // Vietnamese is matched by the bare code vi. vi-VN differs and gets English.
            case "vi":
                // Vietnamese table. Position 22, "Dịch thử", is the test button. Position 23,
                // "Tổng: {seconds} giây", is local_ai.test_total_time, and position 24 is the
                // per-token speed line. Positions 32 and 33 keep "Android 9" and "64-bit ARM" as
                // written in English.
                return new String[]{
                        "AI cục bộ chỉ dùng để dịch, chạy ngay trên thiết bị này. Không cần khóa API và lời bài hát không bao giờ rời khỏi thiết bị của bạn.",
                        "Chất lượng dịch", "Cục bộ Nhẹ", "Cục bộ Trung bình", "Cục bộ Cao",
                        "Chất lượng càng cao thì dịch càng chính xác, nhưng tốn thêm dung lượng lưu trữ và bộ nhớ.",
                        "Đã tải xuống", "Giải phóng bộ nhớ khi không dùng", "Sau {minutes} phút", "Sau {hours} giờ", "Không bao giờ",
                        "Chưa tải xuống. Hãy tải mô hình xuống một lần để dịch trên thiết bị này.",
                        "Đang tải xuống {percent}% · {loaded} / {total} MB",
                        "Đã tải xuống · Nạp vào bộ nhớ khi dịch", "Đang nạp vào bộ nhớ…", "Sẵn sàng · {device}", "Lỗi: {error}",
                        "Tải xuống mô hình ({size})", "Hủy", "Giải phóng bộ nhớ", "Xóa mô hình", "Chạm lại để xóa",
                        "Dịch thử", "Tổng: {seconds} giây", "{speed} token đầu ra/giây · {tokens} token · giải mã {seconds} giây",
                        "Không có tốc độ đầu ra cho lần thử này.",
                        "Chỉ tính thời gian giải mã; không gồm tải xuống, nạp mô hình và xử lý lời nhắc. Tốc độ thay đổi theo thiết bị, cấu hình và văn bản.",
                        "Nếu thấy chậm, hãy thử {tier}, một cấu hình nhỏ hơn; tốc độ và chất lượng có thể khác nhau.",
                        "Lời bài hát được dịch trên thiết bị này và không bao giờ được gửi đi đâu. Mô hình (Hugging Face) chỉ cần tải xuống một lần.",
                        "Mô hình cục bộ chưa sẵn sàng. Hãy tải xuống trước trong Cài đặt > Nhà cung cấp AI > Local AI.",
                        "Mô hình cục bộ không thể dịch sang {language}.", "Vui lòng đợi tải mô hình xong rồi thử lại.",
                        "Local AI cần Android 9 trở lên.", "Local AI chỉ chạy trên thiết bị 64-bit ARM.",
                        "Tốc độ và độ ổn định phụ thuộc nhiều vào hiệu năng thiết bị của bạn. Không khuyến khích sử dụng nếu thiết bị không thuộc dòng cao cấp.",
                        "Không thể khởi động công cụ Local AI trên thiết bị này.", "Không thể tải mô hình. Hãy đóng các ứng dụng khác hoặc chọn chất lượng dịch thấp hơn rồi thử lại.",
                        "Local AI đã dừng khi đang dịch. Vui lòng thử lại.", "Không thể tải xuống mô hình. Hãy kiểm tra kết nối và dung lượng trống rồi thử lại.",
                        "Không thể tải xuống mô hình (HTTP {status}). Vui lòng thử lại sau.", "Không thể xóa tệp mô hình."
                };
            // Hindi is matched by the bare code hi. hi-IN differs and gets English.
            case "hi":
                // Hindi table. Positions 7 and 19 both hold the phrase for freeing memory:
                // position 7 is the longer idle setting label local_ai.idle_unload, and position
                // 19 is the plain unload button. Positions 18 to 21 are cancel, unload, remove and
                // confirm_remove. Position 28 keeps "Hugging Face" in Latin script.
                return new String[]{
                        "केवल अनुवाद के लिए बना स्थानीय AI, जो इसी डिवाइस पर चलता है। किसी API कुंजी की ज़रूरत नहीं, और लिरिक्स कभी आपके डिवाइस से बाहर नहीं जाते।",
                        "अनुवाद की गुणवत्ता", "स्थानीय हल्का", "स्थानीय मध्यम", "स्थानीय उच्च",
                        "गुणवत्ता जितनी ज़्यादा होगी, अनुवाद उतना ही सटीक होगा, लेकिन स्टोरेज और मेमोरी भी ज़्यादा लगेगी।",
                        "डाउनलोड हो गया", "निष्क्रिय होने पर मेमोरी खाली करें", "{minutes} मिनट बाद", "{hours} घंटे बाद", "कभी नहीं",
                        "अभी डाउनलोड नहीं हुआ है। इस डिवाइस पर अनुवाद करने के लिए मॉडल एक बार डाउनलोड करें।",
                        "डाउनलोड हो रहा है {percent}% · {loaded} / {total} MB",
                        "डाउनलोड हो गया · अनुवाद करते समय मेमोरी में लोड होता है", "मेमोरी में लोड हो रहा है…",
                        "तैयार · {device}", "त्रुटि: {error}", "मॉडल डाउनलोड करें ({size})",
                        "रद्द करें", "मेमोरी खाली करें", "मॉडल हटाएं", "हटाने के लिए फिर से टैप करें",
                        "अनुवाद जाँचें", "कुल: {seconds} सेकंड", "{speed} आउटपुट टोकन/सेकंड · {tokens} टोकन · डिकोडिंग {seconds} सेकंड",
                        "इस परीक्षण की आउटपुट गति उपलब्ध नहीं है।",
                        "केवल डिकोडिंग समय; डाउनलोड, लोडिंग और प्रॉम्प्ट प्रोसेसिंग शामिल नहीं हैं। गति डिवाइस, प्रीसेट और टेक्स्ट के अनुसार बदलती है।",
                        "यदि यह धीमा लगे, तो छोटा प्रीसेट {tier} आज़माएँ; गति और गुणवत्ता बदल सकती हैं।",
                        "लिरिक्स का अनुवाद इसी डिवाइस पर होता है और उन्हें कहीं नहीं भेजा जाता। मॉडल (Hugging Face) सिर्फ़ एक बार डाउनलोड होता है।",
                        "स्थानीय मॉडल अभी तैयार नहीं है। पहले सेटिंग्स > AI प्रदाता > Local AI में इसे डाउनलोड करें।",
                        "स्थानीय मॉडल {language} में अनुवाद नहीं कर सकता।", "मॉडल डाउनलोड पूरा होने तक प्रतीक्षा करें, फिर दोबारा प्रयास करें।",
                        "Local AI के लिए Android 9 या उसके बाद का संस्करण ज़रूरी है।", "Local AI केवल 64-bit ARM डिवाइस पर चलता है।",
                        "गति और स्थिरता काफ़ी हद तक आपके डिवाइस के प्रदर्शन पर निर्भर करती है। अगर आपका डिवाइस हाई-एंड नहीं है, तो इसका इस्तेमाल करने की सलाह नहीं दी जाती।",
                        "इस डिवाइस पर Local AI इंजन शुरू नहीं हो सका।", "मॉडल लोड नहीं हो सका। दूसरे ऐप बंद करें या अनुवाद की कम गुणवत्ता चुनें, फिर दोबारा प्रयास करें।",
                        "अनुवाद के दौरान Local AI रुक गया। कृपया दोबारा प्रयास करें।", "मॉडल डाउनलोड नहीं हो सका। अपना कनेक्शन और खाली स्टोरेज जाँचें, फिर दोबारा प्रयास करें।",
                        "मॉडल डाउनलोड नहीं हो सका (HTTP {status})। कृपया कुछ देर बाद दोबारा प्रयास करें।", "मॉडल फ़ाइल हटाई नहीं जा सकी।"
                };
            // Arabic is matched by the bare code ar. Regional tags such as ar-EG or ar-SA differ
            // and get English.
            case "ar":
                // Arabic table, written right to left with Latin names such as "API", "Local AI"
                // and "64-bit ARM" embedded. The two idle-timeout labels are split across source
                // lines: position 8, "بعد {minutes} دقيقة", ends one line and position 9 starts
                // the next. Only list position decides the key. Position 12 keeps "MB" in Latin
                // letters.
                return new String[]{
                        "ذكاء اصطناعي محلي للترجمة فقط يعمل على هذا الجهاز. لا يحتاج إلى مفتاح API، ولا تغادر كلمات الأغاني جهازك أبدًا.",
                        "جودة الترجمة", "محلي خفيف", "محلي متوسط", "محلي عالٍ",
                        "كلما ارتفعت الجودة كانت الترجمة أدق، لكن استهلاك مساحة التخزين والذاكرة يزداد.",
                        "تم التنزيل", "تحرير الذاكرة عند عدم الاستخدام", "بعد {minutes} دقيقة",
                        "بعد {hours} ساعة", "أبدًا",
                        "لم يتم التنزيل بعد. نزّل النموذج مرة واحدة للترجمة على هذا الجهاز.",
                        "جارٍ التنزيل {percent}% · {loaded} / {total} MB",
                        "تم التنزيل · يُحمَّل في الذاكرة عند الترجمة", "جارٍ التحميل في الذاكرة…",
                        "جاهز · {device}", "خطأ: {error}", "تنزيل النموذج ({size})",
                        "إلغاء", "تحرير الذاكرة", "حذف النموذج", "اضغط مرة أخرى للحذف",
                        "اختبار الترجمة", "الإجمالي: {seconds} ث", "{speed} رمز إخراج/ث · {tokens} رمز · فك الترميز {seconds} ث",
                        "سرعة الإخراج غير متاحة لهذا الاختبار.",
                        "وقت فك الترميز فقط؛ لا يشمل التنزيل والتحميل ومعالجة الموجّه. تختلف السرعة حسب الجهاز والإعداد المسبق والنص.",
                        "إذا بدا الأداء بطيئًا، جرّب {tier}، وهو إعداد مسبق أصغر؛ قد تختلف السرعة والجودة.",
                        "تُترجَم كلمات الأغاني على هذا الجهاز ولا تُرسَل إلى أي مكان. يتم تنزيل النموذج (Hugging Face) مرة واحدة فقط.",
                        "النموذج المحلي غير جاهز بعد. نزّله أولًا من الإعدادات > موفرو الذكاء الاصطناعي > Local AI.",
                        "لا يمكن للنموذج المحلي الترجمة إلى {language}.", "انتظر حتى يكتمل تنزيل النموذج، ثم حاول مرة أخرى.",
                        "يتطلب Local AI نظام Android 9 أو أحدث.", "يعمل Local AI على أجهزة 64-bit ARM فقط.",
                        "تعتمد السرعة والاستقرار بشكل كبير على أداء جهازك. لا يُنصح باستخدامه إلا على الأجهزة عالية الأداء.",
                        "تعذّر تشغيل محرك Local AI على هذا الجهاز.", "تعذّر تحميل النموذج. أغلق التطبيقات الأخرى أو اختر جودة ترجمة أقل، ثم حاول مرة أخرى.",
                        "توقف Local AI أثناء الترجمة. يُرجى المحاولة مرة أخرى.", "تعذّر تنزيل النموذج. تحقّق من الاتصال والمساحة الفارغة، ثم حاول مرة أخرى.",
                        "تعذّر تنزيل النموذج (HTTP {status}). يُرجى المحاولة لاحقًا.", "تعذّر حذف ملف النموذج."
                };
            // Persian is matched by the bare code fa. fa-IR differs and gets English.
            case "fa":
                // Persian table, right to left like Arabic. Position 12, the progress text, and
                // position 13, the downloaded status, share one source line. They still map to
                // status_downloading and status_downloaded because positions, not lines, count.
                // Position 30 places {language} inside the sentence without extra marks.
                return new String[]{
                        "هوش مصنوعی محلی ویژهٔ ترجمه که روی همین دستگاه اجرا می‌شود. به کلید API نیازی نیست و متن ترانه‌ها هرگز از دستگاه شما خارج نمی‌شود.",
                        "کیفیت ترجمه", "محلی سبک", "محلی متوسط", "محلی بالا",
                        "هرچه کیفیت بالاتر باشد ترجمه دقیق‌تر است، اما فضای ذخیره‌سازی و حافظهٔ بیشتری مصرف می‌شود.",
                        "دانلود شده", "آزادسازی حافظه هنگام عدم استفاده", "پس از {minutes} دقیقه",
                        "پس از {hours} ساعت", "هرگز",
                        "هنوز دانلود نشده است. برای ترجمه روی این دستگاه، مدل را یک بار دانلود کنید.",
                        "در حال دانلود {percent}% · {loaded} / {total} MB", "دانلود شد · هنگام ترجمه در حافظه بارگذاری می‌شود",
                        "در حال بارگذاری در حافظه…", "آماده · {device}", "خطا: {error}",
                        "دانلود مدل ({size})", "لغو", "آزادسازی حافظه", "حذف مدل", "برای حذف، دوباره ضربه بزنید",
                        "آزمایش ترجمه", "مجموع: {seconds} ثانیه", "{speed} توکن خروجی/ثانیه · {tokens} توکن · رمزگشایی {seconds} ثانیه",
                        "سرعت خروجی برای این آزمایش در دسترس نیست.",
                        "فقط زمان رمزگشایی؛ دانلود، بارگذاری و پردازش پرامپت محاسبه نمی‌شوند. سرعت به دستگاه، پیش‌تنظیم و متن بستگی دارد.",
                        "اگر کند به نظر می‌رسد، پیش‌تنظیم کوچک‌تر {tier} را امتحان کنید؛ سرعت و کیفیت ممکن است متفاوت باشند.",
                        "متن ترانه‌ها روی همین دستگاه ترجمه می‌شود و به هیچ جا ارسال نمی‌شود. مدل (Hugging Face) فقط یک بار دانلود می‌شود.",
                        "مدل محلی هنوز آماده نیست. ابتدا آن را از تنظیمات > ارائه‌دهندگان هوش مصنوعی > Local AI دانلود کنید.",
                        "مدل محلی نمی‌تواند به {language} ترجمه کند.", "صبر کنید تا دانلود مدل تمام شود، سپس دوباره تلاش کنید.",
                        "Local AI به Android 9 یا نسخه‌های جدیدتر نیاز دارد.", "Local AI فقط روی دستگاه‌های 64-bit ARM کار می‌کند.",
                        "سرعت و پایداری تا حد زیادی به توان دستگاه شما بستگی دارد. اگر دستگاه شما رده‌بالا نیست، استفاده از آن توصیه نمی‌شود.",
                        "موتور Local AI روی این دستگاه اجرا نشد.", "مدل بارگیری نشد. برنامه‌های دیگر را ببندید یا کیفیت ترجمهٔ پایین‌تری انتخاب کنید و دوباره تلاش کنید.",
                        "Local AI هنگام ترجمه متوقف شد. لطفاً دوباره تلاش کنید.", "مدل دانلود نشد. اتصال اینترنت و فضای خالی دستگاه را بررسی کنید و دوباره تلاش کنید.",
                        "مدل دانلود نشد (HTTP {status}). لطفاً بعداً دوباره تلاش کنید.", "فایل مدل حذف نشد."
                };
            // Turkish is matched by the bare code tr. tr-TR differs and gets English.
            case "tr":
                // Turkish table. At position 12 the percent sign comes before the placeholder,
                // "%{percent}", as Turkish writes percentages. The placeholder name is the same as
                // in English. Position 16, "Hata: {error}", begins a source line that runs through
                // position 21, the confirm-delete prompt.
                return new String[]{
                        "Bu cihazda çalışan, yalnızca çeviri için yerel yapay zeka. API anahtarı gerekmez ve şarkı sözleri cihazınızdan asla çıkmaz.",
                        "Çeviri kalitesi", "Yerel Hafif", "Yerel Orta", "Yerel Yüksek",
                        "Daha yüksek kalite daha doğru çevirir, ancak daha fazla depolama alanı ve bellek kullanır.",
                        "İndirildi", "Boştayken belleği boşalt", "{minutes} dk sonra", "{hours} sa sonra", "Asla",
                        "Henüz indirilmedi. Bu cihazda çeviri yapmak için modeli bir kez indirin.",
                        "İndiriliyor %{percent} · {loaded} / {total} MB",
                        "İndirildi · Çeviri sırasında belleğe yüklenir", "Belleğe yükleniyor…", "Hazır · {device}",
                        "Hata: {error}", "Modeli indir ({size})", "İptal", "Belleği boşalt", "Modeli sil", "Silmek için tekrar dokunun",
                        "Çeviriyi test et", "Toplam: {seconds}sn", "{speed} çıktı tokeni/sn · {tokens} token · {seconds}sn kod çözme",
                        "Bu test için çıktı hızı kullanılamıyor.",
                        "Yalnızca kod çözme; indirme, yükleme ve istem işleme dahil değildir. Hız cihaza, ön ayara ve metne göre değişir.",
                        "Yavaş geliyorsa daha küçük bir ön ayar olan {tier} seçeneğini deneyin; hız ve kalite değişebilir.",
                        "Şarkı sözleri bu cihazda çevrilir ve hiçbir yere gönderilmez. Model (Hugging Face) yalnızca bir kez indirilir.",
                        "Yerel model henüz hazır değil. Önce Ayarlar > Yapay Zeka Sağlayıcıları > Local AI bölümünden indirin.",
                        "Yerel model {language} diline çeviri yapamaz.", "Model indirmesinin bitmesini bekleyin, ardından tekrar deneyin.",
                        "Local AI için Android 9 veya üzeri gerekir.", "Local AI yalnızca 64-bit ARM cihazlarda çalışır.",
                        "Hız ve kararlılık büyük ölçüde cihazınızın performansına bağlıdır. Üst düzey bir cihazınız yoksa önerilmez.",
                        "Local AI motoru bu cihazda başlatılamadı.", "Model yüklenemedi. Diğer uygulamaları kapatın veya daha düşük bir çeviri kalitesi seçip tekrar deneyin.",
                        "Local AI çeviri sırasında durdu. Lütfen tekrar deneyin.", "Model indirilemedi. Bağlantınızı ve boş depolama alanını kontrol edip tekrar deneyin.",
                        "Model indirilemedi (HTTP {status}). Lütfen daha sonra tekrar deneyin.", "Model dosyası silinemedi."
                };
            // Italian is matched by the bare code it. it-IT and it-CH differ and get English.
            case "it":
                // Italian table. Positions 16 to 20 are "Errore: {error}", "Scarica modello
                // ({size})", "Annulla", "Libera memoria" and "Elimina modello". Position 21,
                // "Tocca di nuovo per eliminare", starts the following source line, which ends
                // with position 23, "Totale: {seconds}s".
                return new String[]{
                        "AI locale solo per la traduzione, eseguita su questo dispositivo. Non serve alcuna chiave API e i testi non lasciano mai il tuo dispositivo.",
                        "Qualità della traduzione", "Locale Leggera", "Locale Media", "Locale Alta",
                        "Una qualità più alta traduce con più precisione, ma usa più spazio di archiviazione e memoria.",
                        "Scaricato", "Libera memoria quando inattivo", "Dopo {minutes} min", "Dopo {hours} h", "Mai",
                        "Non ancora scaricato. Scarica il modello una volta per tradurre su questo dispositivo.",
                        "Scaricamento {percent}% · {loaded} / {total} MB",
                        "Scaricato · Viene caricato in memoria durante la traduzione", "Caricamento in memoria…", "Pronto · {device}",
                        "Errore: {error}", "Scarica modello ({size})", "Annulla", "Libera memoria", "Elimina modello",
                        "Tocca di nuovo per eliminare", "Prova traduzione", "Totale: {seconds}s",
                        "{speed} token di output/s · {tokens} token · {seconds}s di decodifica",
                        "La velocità di output non è disponibile per questo test.",
                        "Solo decodifica; esclude download, caricamento ed elaborazione del prompt. La velocità varia in base al dispositivo, alla preimpostazione e al testo.",
                        "Se ti sembra lento, prova {tier}, una preimpostazione più piccola; velocità e qualità possono variare.",
                        "I testi vengono tradotti su questo dispositivo e non vengono mai inviati altrove. Il modello (Hugging Face) viene scaricato una sola volta.",
                        "Il modello locale non è ancora pronto. Scaricalo prima in Impostazioni > Provider AI > Local AI.",
                        "Il modello locale non può tradurre in {language}.", "Attendi il termine del download del modello, poi riprova.",
                        "Local AI richiede Android 9 o versioni successive.", "Local AI funziona solo su dispositivi 64-bit ARM.",
                        "Velocità e stabilità dipendono molto dalle prestazioni del tuo dispositivo. Sconsigliato se il dispositivo non è di fascia alta.",
                        "Impossibile avviare il motore di Local AI su questo dispositivo.", "Impossibile caricare il modello. Chiudi altre app o scegli una qualità di traduzione inferiore, poi riprova.",
                        "Local AI si è interrotto durante la traduzione. Riprova.", "Impossibile scaricare il modello. Controlla la connessione e lo spazio libero, poi riprova.",
                        "Impossibile scaricare il modello (HTTP {status}). Riprova più tardi.", "Impossibile eliminare il file del modello."
                };
            // Swedish is matched by the bare code sv. sv-SE and sv-FI differ and get English.
            case "sv":
                // Swedish table. Position 9, "Efter {hours} tim", is the hour-based idle option
                // next to the minute-based one at position 8. Position 10, "Aldrig", is the never
                // option. Position 26, the measurement-scope note, explains that the speed figure
                // covers decoding only.
                return new String[]{
                        "Lokal AI enbart för översättning som körs på den här enheten. Ingen API-nyckel behövs, och låttexterna lämnar aldrig din enhet.",
                        "Översättningskvalitet", "Lokal Lätt", "Lokal Medel", "Lokal Hög",
                        "Högre kvalitet översätter mer exakt, men använder mer lagringsutrymme och minne.",
                        "Nedladdad", "Frigör minne vid inaktivitet", "Efter {minutes} min", "Efter {hours} tim", "Aldrig",
                        "Inte nedladdad ännu. Ladda ner modellen en gång för att översätta på den här enheten.",
                        "Laddar ner {percent}% · {loaded} / {total} MB",
                        "Nedladdad · Läses in i minnet vid översättning", "Läser in i minnet…", "Klar · {device}", "Fel: {error}",
                        "Ladda ner modell ({size})", "Avbryt", "Frigör minne", "Ta bort modell", "Tryck igen för att ta bort",
                        "Testa översättning", "Totalt: {seconds}s", "{speed} utdatatoken/s · {tokens} token · {seconds}s avkodning",
                        "Utdatahastigheten är inte tillgänglig för det här testet.",
                        "Endast avkodning; nedladdning, inläsning och promptbearbetning ingår inte. Hastigheten varierar med enhet, förinställning och text.",
                        "Om det känns långsamt kan du prova {tier}, en mindre förinställning; hastighet och kvalitet kan variera.",
                        "Låttexter översätts på den här enheten och skickas aldrig någonstans. Modellen (Hugging Face) laddas bara ner en gång.",
                        "Den lokala modellen är inte redo än. Ladda ner den först under Inställningar > AI-leverantörer > Local AI.",
                        "Den lokala modellen kan inte översätta till {language}.", "Vänta tills modellen har laddats ner och försök sedan igen.",
                        "Local AI kräver Android 9 eller senare.", "Local AI fungerar bara på enheter med 64-bit ARM.",
                        "Hastighet och stabilitet beror i hög grad på enhetens prestanda. Rekommenderas bara för kraftfulla enheter.",
                        "Motorn för Local AI kunde inte startas på den här enheten.", "Modellen kunde inte läsas in. Stäng andra appar eller välj en lägre översättningskvalitet och försök sedan igen.",
                        "Local AI stoppades under översättningen. Försök igen.", "Modellen kunde inte laddas ner. Kontrollera anslutningen och ledigt lagringsutrymme och försök sedan igen.",
                        "Modellen kunde inte laddas ner (HTTP {status}). Försök igen senare.", "Det gick inte att ta bort modellfilen."
                };
            // Indonesian is matched by the bare code id. id-ID differs and gets English, and so
            // does the older code in, which is a different string.
            case "id":
                // Indonesian table. Positions 11 and 12 share one source line, the not-downloaded
                // hint followed by the progress text. Positions 17 to 22 also share one line, from
                // "Unduh model ({size})" through "Uji terjemahan", the test button.
                return new String[]{
                        "AI lokal khusus terjemahan yang berjalan di perangkat ini. Tanpa kunci API, dan lirik tidak pernah keluar dari perangkat Anda.",
                        "Kualitas terjemahan", "Lokal Ringan", "Lokal Sedang", "Lokal Tinggi",
                        "Kualitas lebih tinggi menghasilkan terjemahan lebih akurat, tetapi memakai lebih banyak penyimpanan dan memori.",
                        "Diunduh", "Bebaskan memori saat tidak digunakan", "Setelah {minutes} menit", "Setelah {hours} jam", "Tidak pernah",
                        "Belum diunduh. Unduh model sekali untuk menerjemahkan di perangkat ini.", "Mengunduh {percent}% · {loaded} / {total} MB",
                        "Sudah diunduh · Dimuat ke memori saat menerjemahkan", "Memuat ke memori…", "Siap · {device}", "Kesalahan: {error}",
                        "Unduh model ({size})", "Batal", "Bebaskan memori", "Hapus model", "Ketuk lagi untuk menghapus", "Uji terjemahan",
                        "Total: {seconds} detik", "{speed} token keluaran/detik · {tokens} token · dekode {seconds} detik",
                        "Kecepatan keluaran tidak tersedia untuk pengujian ini.",
                        "Hanya waktu dekode; tidak termasuk unduhan, pemuatan, dan pemrosesan prompt. Kecepatan berbeda menurut perangkat, preset, dan teks.",
                        "Jika terasa lambat, coba {tier}, preset yang lebih kecil; kecepatan dan kualitas dapat berbeda.",
                        "Lirik diterjemahkan di perangkat ini dan tidak pernah dikirim ke mana pun. Model (Hugging Face) hanya diunduh sekali.",
                        "Model lokal belum siap. Unduh terlebih dahulu di Pengaturan > Penyedia AI > Local AI.",
                        "Model lokal tidak dapat menerjemahkan ke bahasa {language}.", "Tunggu hingga unduhan model selesai, lalu coba lagi.",
                        "Local AI memerlukan Android 9 atau yang lebih baru.", "Local AI hanya berjalan di perangkat 64-bit ARM.",
                        "Kecepatan dan stabilitas sangat bergantung pada performa perangkat Anda. Tidak disarankan jika perangkat Anda bukan kelas atas.",
                        "Mesin Local AI tidak dapat dijalankan di perangkat ini.", "Model tidak dapat dimuat. Tutup aplikasi lain atau pilih kualitas terjemahan yang lebih rendah, lalu coba lagi.",
                        "Local AI berhenti saat menerjemahkan. Silakan coba lagi.", "Model tidak dapat diunduh. Periksa koneksi dan ruang penyimpanan kosong, lalu coba lagi.",
                        "Model tidak dapat diunduh (HTTP {status}). Silakan coba lagi nanti.", "File model tidak dapat dihapus."
                };
            // Malay is matched by the bare code ms. ms-MY differs and gets English.
            case "ms":
                // Malay table, laid out like the Indonesian one. Position 16, "Ralat: {error}", is
                // local_ai.status_error. Position 23, "Jumlah: {seconds}s", is the total-time
                // label. Position 40, "Fail model tidak dapat dipadamkan.", pairs with
                // local_ai.error_delete.
                return new String[]{
                        "AI setempat khusus untuk terjemahan yang berjalan pada peranti ini. Tiada kunci API diperlukan, dan lirik tidak pernah keluar dari peranti anda.",
                        "Kualiti terjemahan", "Setempat Ringan", "Setempat Sederhana", "Setempat Tinggi",
                        "Kualiti lebih tinggi menterjemah dengan lebih tepat, tetapi menggunakan lebih banyak storan dan memori.",
                        "Dimuat turun", "Bebaskan memori apabila tidak digunakan", "Selepas {minutes} minit", "Selepas {hours} jam", "Tidak pernah",
                        "Belum dimuat turun. Muat turun model sekali untuk menterjemah pada peranti ini.", "Memuat turun {percent}% · {loaded} / {total} MB",
                        "Telah dimuat turun · Dimuatkan ke memori semasa menterjemah", "Memuatkan ke memori…", "Sedia · {device}", "Ralat: {error}",
                        "Muat turun model ({size})", "Batal", "Bebaskan memori", "Padam model", "Ketik sekali lagi untuk memadam", "Uji terjemahan",
                        "Jumlah: {seconds}s", "{speed} token output/s · {tokens} token · penyahkodan {seconds}s",
                        "Kelajuan output tidak tersedia untuk ujian ini.",
                        "Masa penyahkodan sahaja; tidak termasuk muat turun, pemuatan dan pemprosesan prom. Kelajuan berbeza mengikut peranti, pratetap dan teks.",
                        "Jika terasa perlahan, cuba {tier}, pratetap yang lebih kecil; kelajuan dan kualiti mungkin berbeza.",
                        "Lirik diterjemah pada peranti ini dan tidak pernah dihantar ke mana-mana. Model (Hugging Face) hanya dimuat turun sekali.",
                        "Model setempat belum sedia. Muat turun model dahulu dalam Tetapan > Penyedia AI > Local AI.",
                        "Model setempat tidak dapat menterjemah ke bahasa {language}.", "Tunggu sehingga muat turun model selesai, kemudian cuba lagi.",
                        "Local AI memerlukan Android 9 atau lebih baharu.", "Local AI hanya berfungsi pada peranti 64-bit ARM.",
                        "Kelajuan dan kestabilan sangat bergantung pada prestasi peranti anda. Tidak disyorkan kecuali peranti anda berprestasi tinggi.",
                        "Enjin Local AI tidak dapat dimulakan pada peranti ini.", "Model tidak dapat dimuatkan. Tutup apl lain atau pilih kualiti terjemahan yang lebih rendah, kemudian cuba lagi.",
                        "Local AI terhenti semasa menterjemah. Sila cuba lagi.", "Model tidak dapat dimuat turun. Semak sambungan dan ruang storan kosong, kemudian cuba lagi.",
                        "Model tidak dapat dimuat turun (HTTP {status}). Sila cuba lagi kemudian.", "Fail model tidak dapat dipadamkan."
                };
            // Thai is matched by the bare code th. th-TH differs and gets English.
            case "th":
                // Thai table. From position 19 onward most entries take a source line each, which
                // only changes layout. Thai text here uses spaces rather than full stops between
                // sentences. Position 30 joins {language} directly to the surrounding words
                // without spaces, and the placeholder name stays unchanged.
                return new String[]{
                        "AI ในเครื่องสำหรับการแปลโดยเฉพาะ ซึ่งทำงานบนอุปกรณ์นี้ ไม่ต้องใช้คีย์ API และเนื้อเพลงจะไม่ถูกส่งออกไปนอกอุปกรณ์ของคุณ",
                        "คุณภาพการแปล", "ในเครื่อง ระดับเบา", "ในเครื่อง ระดับกลาง", "ในเครื่อง ระดับสูง",
                        "ยิ่งคุณภาพสูง การแปลยิ่งแม่นยำ แต่จะใช้พื้นที่เก็บข้อมูลและหน่วยความจำมากขึ้น",
                        "ดาวน์โหลดแล้ว", "ปล่อยหน่วยความจำเมื่อไม่ได้ใช้งาน", "หลังจาก {minutes} นาที", "หลังจาก {hours} ชั่วโมง", "ไม่ปล่อย",
                        "ยังไม่ได้ดาวน์โหลด ดาวน์โหลดโมเดลเพียงครั้งเดียวเพื่อแปลบนอุปกรณ์นี้",
                        "กำลังดาวน์โหลด {percent}% · {loaded} / {total} MB",
                        "ดาวน์โหลดแล้ว · จะโหลดเข้าหน่วยความจำเมื่อแปล", "กำลังโหลดเข้าหน่วยความจำ…",
                        "พร้อม · {device}", "ข้อผิดพลาด: {error}", "ดาวน์โหลดโมเดล ({size})", "ยกเลิก",
                        "ปล่อยหน่วยความจำ", "ลบโมเดล", "แตะอีกครั้งเพื่อลบ",
                        "ทดสอบการแปล",
                        "รวม: {seconds} วินาที",
                        "{speed} โทเคนเอาต์พุต/วินาที · {tokens} โทเคน · ถอดรหัส {seconds} วินาที",
                        "ไม่สามารถวัดความเร็วเอาต์พุตของการทดสอบนี้ได้",
                        "วัดเฉพาะเวลาถอดรหัส ไม่รวมการดาวน์โหลด การโหลด และการประมวลผลพรอมต์ ความเร็วขึ้นอยู่กับอุปกรณ์ พรีเซ็ต และข้อความ",
                        "หากรู้สึกว่าช้า ลองใช้พรีเซ็ตที่เล็กกว่าอย่าง {tier} ความเร็วและคุณภาพอาจแตกต่างกัน",
                        "เนื้อเพลงจะถูกแปลบนอุปกรณ์นี้และไม่ถูกส่งไปที่ใด โมเดล (Hugging Face) จะดาวน์โหลดเพียงครั้งเดียว",
                        "โมเดลในเครื่องยังไม่พร้อม โปรดดาวน์โหลดก่อนที่ การตั้งค่า > ผู้ให้บริการ AI > Local AI",
                        "โมเดลในเครื่องไม่สามารถแปลเป็นภาษา{language}ได้", "โปรดรอให้ดาวน์โหลดโมเดลเสร็จก่อน แล้วลองอีกครั้ง",
                        "Local AI ต้องใช้ Android 9 ขึ้นไป", "Local AI ใช้ได้เฉพาะกับอุปกรณ์ 64-bit ARM",
                        "ความเร็วและความเสถียรขึ้นอยู่กับประสิทธิภาพของอุปกรณ์เป็นอย่างมาก ไม่แนะนำให้ใช้หากอุปกรณ์ของคุณไม่ใช่รุ่นระดับสูง",
                        "เริ่มเอนจิน Local AI บนอุปกรณ์นี้ไม่สำเร็จ",
                        "โหลดโมเดลไม่สำเร็จ ปิดแอปอื่นหรือเลือกคุณภาพการแปลที่ต่ำลง แล้วลองอีกครั้ง",
                        "Local AI หยุดทำงานระหว่างแปล โปรดลองอีกครั้ง",
                        "ดาวน์โหลดโมเดลไม่สำเร็จ ตรวจสอบการเชื่อมต่อและพื้นที่เก็บข้อมูลที่ว่าง แล้วลองอีกครั้ง",
                        "ดาวน์โหลดโมเดลไม่สำเร็จ (HTTP {status}) โปรดลองอีกครั้งในภายหลัง",
                        "ลบไฟล์โมเดลไม่สำเร็จ"
                };
            // Bengali is matched by the bare code bn. bn-BD and bn-IN differ and get English.
            case "bn":
                // Bengali table, laid out like the Hindi one. Positions 15 to 17 are the ready
                // status with {device}, the error status with {error} and the download button with
                // {size}. Positions 18 to 21 are cancel, unload, remove and confirm_remove.
                return new String[]{
                        "এই ডিভাইসে চলা, শুধু অনুবাদের জন্য তৈরি স্থানীয় এআই। কোনো API কী লাগে না, এবং লিরিক্স কখনও আপনার ডিভাইসের বাইরে যায় না।",
                        "অনুবাদের মান", "স্থানীয় হালকা", "স্থানীয় মাঝারি", "স্থানীয় উচ্চ",
                        "মান যত বেশি, অনুবাদ তত নির্ভুল হয়, তবে স্টোরেজ ও মেমরি বেশি লাগে।",
                        "ডাউনলোড হয়েছে", "নিষ্ক্রিয় থাকলে মেমরি খালি করুন", "{minutes} মিনিট পরে", "{hours} ঘণ্টা পরে", "কখনও না",
                        "এখনও ডাউনলোড হয়নি। এই ডিভাইসে অনুবাদ করতে মডেলটি একবার ডাউনলোড করুন।",
                        "ডাউনলোড হচ্ছে {percent}% · {loaded} / {total} MB",
                        "ডাউনলোড হয়েছে · অনুবাদের সময় মেমরিতে লোড হয়", "মেমরিতে লোড হচ্ছে…",
                        "প্রস্তুত · {device}", "ত্রুটি: {error}", "মডেল ডাউনলোড করুন ({size})",
                        "বাতিল", "মেমরি খালি করুন", "মডেল মুছুন", "মুছতে আবার ট্যাপ করুন",
                        "অনুবাদ পরীক্ষা করুন", "মোট: {seconds} সেকেন্ড", "{speed} আউটপুট টোকেন/সেকেন্ড · {tokens} টোকেন · ডিকোডিং {seconds} সেকেন্ড",
                        "এই পরীক্ষার আউটপুট গতি পাওয়া যাচ্ছে না।",
                        "শুধু ডিকোডিং সময়; ডাউনলোড, লোডিং ও প্রম্পট প্রক্রিয়াকরণ বাদ দেওয়া হয়েছে। ডিভাইস, প্রিসেট ও টেক্সট অনুযায়ী গতি বদলায়।",
                        "ধীর মনে হলে ছোট প্রিসেট {tier} চেষ্টা করুন; গতি ও মান ভিন্ন হতে পারে।",
                        "লিরিক্স এই ডিভাইসেই অনুবাদ হয় এবং কোথাও পাঠানো হয় না। মডেল (Hugging Face) শুধু একবারই ডাউনলোড হয়।",
                        "স্থানীয় মডেল এখনও প্রস্তুত নয়। আগে সেটিংস > এআই প্রদানকারী > Local AI থেকে এটি ডাউনলোড করুন।",
                        "স্থানীয় মডেল {language} ভাষায় অনুবাদ করতে পারে না।", "মডেল ডাউনলোড শেষ হওয়া পর্যন্ত অপেক্ষা করুন, তারপর আবার চেষ্টা করুন।",
                        "Local AI ব্যবহার করতে Android 9 বা তার পরের সংস্করণ লাগবে।", "Local AI শুধু 64-bit ARM ডিভাইসে চলে।",
                        "গতি ও স্থিতিশীলতা অনেকটাই আপনার ডিভাইসের পারফরম্যান্সের ওপর নির্ভর করে। আপনার ডিভাইস হাই-এন্ড না হলে এটি ব্যবহারের পরামর্শ দেওয়া হয় না।",
                        "এই ডিভাইসে Local AI ইঞ্জিন চালু করা যায়নি।", "মডেল লোড করা যায়নি। অন্য অ্যাপ বন্ধ করুন বা অনুবাদের কম মান বেছে নিন, তারপর আবার চেষ্টা করুন।",
                        "অনুবাদের সময় Local AI থেমে গেছে। আবার চেষ্টা করুন।", "মডেল ডাউনলোড করা যায়নি। সংযোগ ও খালি স্টোরেজ পরীক্ষা করে আবার চেষ্টা করুন।",
                        "মডেল ডাউনলোড করা যায়নি (HTTP {status})। কিছুক্ষণ পরে আবার চেষ্টা করুন।", "মডেল ফাইল মুছে ফেলা যায়নি।"
                };
            // Czech is matched by the bare code cs. cs-CZ differs and gets English, and so does
            // cz, which is a different string.
            case "cs":
                // Czech table. Positions 2 to 4, "Místní lehká", "Místní střední" and "Místní
                // vysoká", are the three quality tiers. Position 16, "Chyba: {error}", starts the
                // source line that runs through position 20, "Smazat model". Position 24 keeps
                // {speed}, {tokens} and {seconds} inside the Czech sentence.
                return new String[]{
                        "Místní AI pouze pro překlad, která běží přímo v tomto zařízení. Nepotřebuje klíč API a texty písní nikdy neopustí vaše zařízení.",
                        "Kvalita překladu", "Místní lehká", "Místní střední", "Místní vysoká",
                        "Vyšší kvalita znamená přesnější překlad, ale i větší nároky na úložiště a paměť.",
                        "Staženo", "Uvolnit paměť při nečinnosti", "Po {minutes} min", "Po {hours} h", "Nikdy",
                        "Zatím nestaženo. Stáhněte model jednou, abyste mohli překládat v tomto zařízení.",
                        "Stahování {percent}% · {loaded} / {total} MB",
                        "Staženo · Do paměti se načte při překladu", "Načítání do paměti…", "Připraveno · {device}",
                        "Chyba: {error}", "Stáhnout model ({size})", "Zrušit", "Uvolnit paměť", "Smazat model",
                        "Klepněte znovu pro smazání", "Otestovat překlad", "Celkem: {seconds}s",
                        "{speed} výstupních tokenů/s · {tokens} tokenů · dekódování {seconds}s",
                        "Rychlost výstupu pro tento test není dostupná.",
                        "Pouze dekódování; bez stahování, načítání a zpracování zadání. Rychlost se liší podle zařízení, předvolby a textu.",
                        "Pokud se vám to zdá pomalé, zkuste menší předvolbu {tier}; rychlost a kvalita se mohou lišit.",
                        "Texty písní se překládají v tomto zařízení a nikam se neodesílají. Model (Hugging Face) se stahuje jen jednou.",
                        "Místní model ještě není připraven. Nejprve ho stáhněte v Nastavení > Poskytovatelé AI > Local AI.",
                        "Místní model neumí překládat do jazyka {language}.", "Počkejte na dokončení stahování modelu a zkuste to znovu.",
                        "Local AI vyžaduje Android 9 nebo novější.", "Local AI funguje jen na zařízeních s 64-bit ARM.",
                        "Rychlost a stabilita výrazně závisí na výkonu vašeho zařízení. Doporučeno pouze pro výkonná zařízení.",
                        "Jádro Local AI se na tomto zařízení nepodařilo spustit.", "Model se nepodařilo načíst. Zavřete ostatní aplikace nebo zvolte nižší kvalitu překladu a zkuste to znovu.",
                        "Local AI se během překladu zastavila. Zkuste to znovu.", "Model se nepodařilo stáhnout. Zkontrolujte připojení a volné místo v úložišti a zkuste to znovu.",
                        "Model se nepodařilo stáhnout (HTTP {status}). Zkuste to později.", "Soubor modelu se nepodařilo smazat."
                };
            // Reached by every non-null tag without its own case, including en, en-US, an
            // uppercase form of a listed code, or a region variant such as pt-BR. This branch lets
            // values return a table for any non-null locale, so apply never writes a missing text.
            default:
                // English table, also the fallback for unlisted tags. A key added to KEYS needs
                // its English text here at the matching position, or apply runs past the end of
                // this array for every unlisted locale. Position 12, "Downloading {percent}% ·
                // {loaded} / {total} MB", shows the placeholder names the translated tables keep.
                return new String[]{
                    "Translation-only AI that runs locally on this device. No API key needed, and lyrics never leave your device.",
                    "Translation quality", "Local Light", "Local Medium", "Local High",
                    "Higher quality translates more accurately but uses more storage and memory.",
                    "Downloaded", "Free memory when idle", "After {minutes} min", "After {hours} hr", "Never",
                    "Not downloaded yet. Download the model once to translate on this device.",
                    "Downloading {percent}% · {loaded} / {total} MB", "Downloaded · Loads into memory when it translates",
                    "Loading into memory…", "Ready · {device}", "Error: {error}", "Download model ({size})", "Cancel",
                    "Free memory", "Delete model", "Tap again to delete", "Test translation", "Total: {seconds}s",
                    "{speed} output tokens/s · {tokens} tokens · {seconds}s decoding",
                    "Output speed unavailable for this test.",
                    "Decoding only; excludes download, loading and prompt processing. Speed varies by device, preset and text.",
                    "If this feels slow, try {tier}, a smaller preset; speed and quality may vary.",
                    "Lyrics are translated on this device and are never sent anywhere. The model (Hugging Face) is downloaded only once.",
                    "The local model is not ready yet. Download it first in Settings > AI Providers > Local AI.",
                    "The local model cannot translate into {language}.", "Wait for the model download to finish, then try again.",
                    "Local AI needs Android 9 or later.", "Local AI needs a 64-bit ARM device.",
                    "Speed and stability depend heavily on your device's performance. Not recommended unless your device is high-end.",
                    "The Local AI engine could not start on this device.",
                    "The model could not be loaded. Close other apps or choose a lower translation quality, then try again.",
                    "Local AI stopped while translating. Please try again.",
                    "The model could not be downloaded. Check your connection and free storage, then try again.",
                    "The model could not be downloaded (HTTP {status}). Please try again later.",
                    "Could not delete the model file."
                };
        }
    }
}
