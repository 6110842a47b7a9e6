/*
 * Decides when to ask the user to rate the app, and records the answer in one private
 * SharedPreferences file. maybeShowRater reads the stored flags, timestamps and counter, then
 * calls showRateDialog once a time or count threshold is reached. The dialog's three buttons write
 * back the same keys, which changes what later calls do. Tapping rate or decline stops all future
 * prompts. Tapping remind-later moves the logic onto a three-day timer.
 */
package com.pellania.reminder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

class RatePrompter {
    private final Context context;
    private final SharedPreferences preferences;

    /**
     * The same context later builds the dialog and starts the store activity from the positive
     * button.
     */
    RatePrompter(Context context) {
        this.context = context;
        // Every key below lives in this one file.
        preferences = context.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
    }

    /**
     * Once a remind-later timestamp exists, only the three-day timer applies. Before that, either
     * the age since the first call or the number of calls can trigger the dialog.
     */
    void maybeShowRater() {
        // The flag defaults to true, and both the positive and neutral buttons set it false, after
        // which every call returns here.
        if (!preferences.getBoolean("showRater", true)) {
            return;
        }

        // The default of -1 means the remind-later button has never been tapped, which selects the
        // first-launch branch below.
        long lastRemindMeLater = preferences.getLong("lastRemindMeLater", -1);

        if (lastRemindMeLater > 0) {
            int remindLaterCount = 3;
            // Integer division by 86,400,000 ms floors the result: 2 days 23 hours gives 2, so no
            // dialog yet. Once 3 days have passed, every call shows the dialog until a button
            // rewrites the stored state.
            long daysSinceLastRemind = (System.currentTimeMillis() - lastRemindMeLater) / (1000 * 3600 * 24);

            if (daysSinceLastRemind >= remindLaterCount) {
                showRateDialog();
            }

        } else {
            long firstTimeStamp = preferences.getLong("firstTimeStamp", -1);

            // The first call stores the current time, so on that call daysSinceFirstlaunch is 0.
            if (firstTimeStamp < 0) {
                firstTimeStamp = System.currentTimeMillis();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("firstTimeStamp", firstTimeStamp);
                editor.apply();
            }

            long daysThreshold = 7;
            long daysSinceFirstlaunch = (System.currentTimeMillis() - firstTimeStamp) / (1000 * 3600 * 24);
            // The counter is read before this call's increment. Calls 1 to 10 read 0 to 9, and
            // call 11 reads 10, which meets the threshold if 7 days have not passed first.
            int promptsCounter = preferences.getInt("promptsCounter", 0);
            int promptsThreshold = 10;

            // Either condition alone is enough.
            if (daysSinceFirstlaunch >= daysThreshold || promptsCounter >= promptsThreshold) {
                showRateDialog();
            }

            // The increment runs whether or not the dialog was shown. It happens only in this
            // branch, so counting stops once a remind-later timestamp exists.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("promptsCounter", ++promptsCounter);
            editor.apply();
        }
    }

    /**
     * Each button writes the preference keys that maybeShowRater checks on its next call.
     */
    private void showRateDialog() {
        // Index order is title, message, positive button, negative button, neutral button; every
        // case fills all five.
        String[] text = new String[5];

        // The switch matches the default locale's language code exactly against these labels, and
        // any code without a label gets the English texts in the default case.
        switch (Locale.getDefault().getLanguage()) {
            case "cs":
                text[0] = "Ohodnotit aplikaci";
                text[1] = "Pokud se Vám aplikace líbí, rádi bychom Vás poprosili o její ohodnocení. Nezabere to více než minutu. Děkujeme za Vaši podporu!";
                text[2] = "Ohodnotit nyní";
                text[3] = "Později";
                text[4] = "Ne, díky";
                break;
            case "de":
                text[0] = "Bewerte diese App";
                text[1] = "Falls dir diese App gefällt, könntest du dir bitte einen Moment Zeit nehmen, sie zu bewerten? Es dauert nicht länger als eine Minute. Vielen Dank für deine Unterstützung!";
                text[2] = "Jetzt bewerten";
                text[3] = "Später erinnern";
                text[4] = "Nein, danke";
                break;
            case "es":
                text[0] = "Valorar la aplicación";
                text[1] = "Si te ha gustado la aplicación, ¿te importaría valorarla? No te llevará más de un minuto. ¡Gracias por tu apoyo!";
                text[2] = "Valorar ahora";
                text[3] = "Recuérdamelo más tarde";
                text[4] = "¡No, gracias!";
                break;
            case "eu":
                text[0] = "Puntuatu app hau";
                text[1] = "App hau gustoko baduzu, tartetxo batean puntuatu nahiko zenuke? Minutu batean baino azkarrago egiten da. Eskerrik asko zure laguntzagatik!";
                text[2] = "Puntuatu orain";
                text[3] = "Galdetu geroago";
                text[4] = "Ez, eskerrik asko";
                break;
            case "fa":
                text[0] = "به اپ امتياز دهيد";
                text[1] = "اگر از استفاده اين اپ لذت مي بريد درصورت امكان به ما امتياز دهيد . بيشتر از چند دقيقه زمان نمي برد. ممنون از حمات شما.";
                text[2] = "الان امتياز مي دهم";
                text[3] = "بعدا ياد آوري كن";
                text[4] = "نه ممنون";
                break;
            case "fr":
                text[0] = "Evaluation de l'application";
                text[1] = "Vous aimez notre application, voulez-vous prendre un moment pour l'évaluer ? Cela ne vous prendra pas plus d'une minute. Merci de votre soutien !";
                text[2] = "Évaluer maintenant";
                text[3] = "Me rappeler plus tard";
                text[4] = "Non, merci";
                break;
            case "it":
                text[0] = "Vota quest'app";
                text[1] = "Se ti piace usare quest'app, ti dispiacerebbe trovare un momento per votarla? Non richiede più di un minuto. Grazie per il tuo supporto!";
                text[2] = "Votala adesso";
                text[3] = "Ricordamelo più tardi";
                text[4] = "No, Grazie";
                break;
            case "iw":
                text[0] = "דרגי את האפלקציה";
                text[1] = "אם את נהנית מהשימוש באפליקציה, מה דעתך לדרג אותה? זה לא ייקח יותר מדקה. תודה על התמיכה!";
                text[2] = "דרגי כעת";
                text[3] = "אחר כך";
                text[4] = "לא תודה";
                break;
            case "ja":
                text[0] = "アプリの評価";
                text[1] = "このアプリをお使い頂き大変ありがとうございます。もしよろしければ1分程で済みますので、このアプリの評価をお願いします。ご協力感謝いたします！";
                text[2] = "今すぐ評価する";
                text[3] = "後でする";
                text[4] = "いえ、結構です";
                break;
            case "ko":
                text[0] = "앱의 평가";
                text[1] = "이 응용 프로그램을 사용하셔야 대단히 감사합니다. 만약 괜찮 으시면 1 분 정도로 끝나기 때문에이 응용 프로그램의 평가를 부탁드립니다. 도와 주셔서 감사합니다!";
                text[2] = "지금 평가";
                text[3] = "나중에하는";
                text[4] = "아니, 괜찮아요";
                break;
            case "pl":
                text[0] = "Oceń aplikację";
                text[1] = "Jeśli podoba Ci ta się aplikacja, to czy poświęcisz chwilę, aby ją ocenić? Nie zajmie Ci to dłużej niż minutę. Dziękujemy za Twoje wsparcie!";
                text[2] = "Oceń teraz";
                text[3] = "Przypomnij mi później";
                text[4] = "Nie, dziękuję";
                break;
            case "pt":
                text[0] = "Avaliar a aplicação";
                text[1] = "Gosta da aplicação? Então não se importaria de a avaliar? Não demora mais do que um minuto. Obrigado pelo seu apoio!";
                text[2] = "Avaliar agora";
                text[3] = "Mais tarde";
                text[4] = "Não, Obrigado";
                break;
            case "ru":
                text[0] = "Оцените это приложение";
                text[1] = "Если вам нравится это приложение не забудьте оценить его в Google Play, это потребует не более минуты вашего времени. Спасибо за вашу поддержку!";
                text[2] = "Оценить сейчас";
                text[3] = "Напомнить позже";
                text[4] = "Нет, спасибо";
                break;
            case "tr":
                text[0] = "Bu uygulamaya puan verin";
                text[1] = "Eğer bu uygulamayı beğendiyseniz birkaç dakikanızı ayırarak puan verir miydiniz? Bir dakikadan fazla sürmeyecek. Desteğiniz için teşekkür ederiz!";
                text[2] = "Puan ver";
                text[3] = "Belki daha sonra";
                text[4] = "Hayır";
                break;
            case "uk":
                text[0] = "Оцініть цей додаток";
                text[1] = "Якщо вам подобається цей додаток - не забудьте оцінити його у Google Play, це займе лише хвилину вашого часу. Дякуємо за вашу підтримку!";
                text[2] = "Оцінити зараз";
                text[3] = "Нагадати пізніше";
                text[4] = "Ні, дякую";
                break;
            case "vi":
                text[0] = "Đánh giá ứng dụng";
                text[1] = "Nếu bạn thích ứng dụng này, bạn có thể vui lòng bỏ ra chút ít thời gian để đánh giá nó? Bạn sẽ chỉ mất khoảng 1 phút để thực hiện. Cảm ơn vì đã ủng hộ!";
                text[2] = "Đánh giá ngay";
                text[3] = "Nhắc lại sau";
                text[4] = "Không, cảm ơn";
                break;
            case "zh":
                text[0] = "給五顆星評價的鼓勵？";
                text[1] = "如果你喜歡這個 App，希望你能給予五顆星的評價，讓更多人下載使用它！";
                text[2] = "給五顆星";
                text[3] = "稍候提醒我";
                text[4] = "不，謝謝";
                break;
            default:
                text[0] = "Rate this app";
                text[1] = "If you enjoy playing this app, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!";
                text[2] = "Rate It Now";
                text[3] = "Remind Me Later";
                text[4] = "No, Thanks";
                break;
        }

        AlertDialog.Builder builder;

        // The theme flag is read from ReminderConfig each time the dialog is built.
        if (ReminderConfig.dayTheme) {
            builder = new AlertDialog.Builder(context, R.style.alert_dialog_day);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(text[0]);
        builder.setMessage(text[1]);
        builder.setPositiveButton(text[2], (dialog, which) -> {
            // The flag is saved before the store launch is attempted, so the prompt stays off
            // whatever the launch does.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showRater", false);
            editor.apply();
            String packageName = context.getPackageName();

            // The market scheme targets an installed store app. If no activity handles it, the
            // caught ActivityNotFoundException falls back to the web URL for the same package.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + packageName)));
            }
            
        });
        builder.setNegativeButton(text[3], (dialog, which) -> {
            SharedPreferences.Editor editor = preferences.edit();
            // Storing a positive timestamp sends maybeShowRater down the three-day branch from now
            // on, and a later tap restarts that timer.
            editor.putLong("lastRemindMeLater", System.currentTimeMillis());
            editor.apply();
        });
        builder.setNeutralButton(text[4], (dialog, which) -> {
            SharedPreferences.Editor editor = preferences.edit();
            // This writes the same flag as the positive button but opens nothing.
            editor.putBoolean("showRater", false);
            editor.apply();
        });
        builder.create().show();
    }
}
