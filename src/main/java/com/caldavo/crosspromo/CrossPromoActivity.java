/*
 * Shows a landscape screen that promotes other games: a grid of game icons with titles, a strip of
 * banner buttons, and a button that closes the screen. The game IDs, banner IDs and titles arrive
 * as strings through nativeInputInfo, are parsed into ID lists, and size the view arrays; the
 * panels are scaled from the display metrics before createList places the views. A Monitor thread
 * then reads each model's fields from the native library and posts the model's index to a Handler,
 * which swaps the loading animation for the image file on the UI thread. initCrossPromo must run
 * before the activity starts, since it stores the static Context that onCreate and the static
 * helpers read.
 */
package com.caldavo.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;

public class CrossPromoActivity extends Activity {

    /**
     * Raw strings from nativeInputInfo; ID lists look like "[12,5]" and titles are
     * comma-terminated, for example "Alpha,Beta,".
     */
    static String bannerList ="";
    static String gameList   ="";
    static String titlesList ="";

    /**
     * Zeroed in onCreate and set from the parsed game list in updateAmountObjects.
     */
    int     numGames;
    int     numBanners;
    boolean thirt_line;
    /**
     * IDs in the order given; a position in this list is also the game's button index, title index
     * and models slot.
     */
    ArrayList<Integer> gameListArray    = new ArrayList<Integer>();
    ArrayList<Integer> bannerListArray  = new ArrayList<Integer>();
    /**
     * Set by initCrossPromo and read by every static helper.
     */
    private static Context mainInstanse;
    /**
     * "-1" marks that the advertising-ID thread has not stored a value yet.
     */
    static String deviceIDGlobal = "-1";


    /**
     * Fixed at 2 by initObjects and used only to derive rowWidth, even when a third row is shown.
     */
    int     listRows;
    int     rowWidth;
    int     textSize;
    /**
     * Pixel sizes computed by setScaleGameIco and setBannerScale and read by createList.
     */
    int     row_ico_hight;
    int     row_ico_width;
    int     row_title_hight;
    int     row_title_width;
    int     row_banner_hight;
    int     row_banner_width;

    TextView []titleRow;

    ImageButton []ButtonRow;
    ImageButton []ButtonRowBanners;
    TableLayout bannerTable;
    TableRow    bannerIco;
    TableLayout gameTable;
    Button      startGame;

    TableRow row_1_Ico;
    TableRow row_2_Ico;
    TableRow row_3_Ico;
    TableRow row_1_Title;
    TableRow row_2_Title;
    TableRow row_3_Title;

    static TextView AppName;
    static TextView noInternetText;

    static ImageView selectedGameImage;
    static ImageView rightGradient;

    /**
     * One slot per game, null until Monitor delivers that game; onClick ignores a click while its
     * slot is null.
     */
    ArrayList<Model> models;

    AnimationDrawable animation;

    /**
     * Both handlers take an index in msg.what; created in onCreate, they run on the main thread,
     * so worker-thread posts reach the views there.
     */
    Handler handler;
    Handler handlerTitle;

    String [] tempTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so a mismatched signature stops the process before any view
        // is built.
        verifySignature();
        super.onCreate(savedInstanceState);
        
        // With a "dialog_mode" extra the activity keeps its declared theme; otherwise AppTheme is
        // applied before the layout is inflated.
        if(!getIntent().hasExtra("dialog_mode"))
        {
            super.setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.crosspromo_activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Disables StrictMode thread checks, so disk or network access made on the main thread
        // during setup is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        handler = new Handler() {
            public void handleMessage(Message msg) {
                updateMolelsImage(msg.what);
            }
        };

        handlerTitle = new Handler() {
            public void handleMessage(Message msg) {
                int index = msg.what;
                // tempTitle[index] is complete when this runs, because parseTitles posts an index
                // only after that title's last character.
                titleRow[index].setText(tempTitle[index]);
            }
        };


        // Counts are zeroed so getters read 0 until Creator.initView parses the stored lists.
        nativeUpdateInfo();
        setNumGames(0);
        setNumBanners(0);


        new Creator().initView();

        // Needs mainInstanse from initCrossPromo and selectedGameImage, which initObjects has just
        // bound.
        getAppIco();
        getAppName(mainInstanse,getAppPackageName());
    }

    // Kills the process when the APK signature does not match the expected one
    private void verifySignature() {
        try {
            // Compares the hashCode of the first signing certificate with a fixed constant.
            int hash = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode();
            if (1961694519 != hash) {
                android.os.Process.killProcess(android.os.Process.myPid());
                int cras = 0 / 0;
            }
        } catch (Throwable t) {
            // Any failure of the lookup itself is rethrown unchecked and ends onCreate.
            throw sneakyThrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable can be thrown
     * without a throws clause; the cast is erased and the original object propagates, and the
     * return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t ) throws T  {
        throw (T) t;
    }



    /**
     * The context is stored first because every following call reads it; the files path reaches
     * the native side before nativeInit.
     */
    public static void initCrossPromo(Context activity){
        mainInstanse = activity;
        getAdvertiseID();
        setDestinationPath();
        GeneralActivity.nativeInit(activity);
        nativeInit();
    }


    /**
     * Shows the host application's own icon; any exception leaves the image view as it was.
     */
    public static void getAppIco(){
        Drawable icon = null;
        try {
            icon = mainInstanse.getPackageManager().getApplicationIcon(mainInstanse.getApplicationInfo());

            selectedGameImage.setPadding(0, 0, 0, 0);
            selectedGameImage.setScaleType(ImageView.ScaleType.FIT_XY);
            selectedGameImage.setImageDrawable(icon);

        } catch (Exception e) {
            return;
        }

    }


    /**
     * Runs off the main thread because AdvertisingIdClient.getAdvertisingIdInfo must not be called
     * on it.
     */
    public static void getAdvertiseID() {
        new Thread(new Runnable() {
            public void run() {
                deviceIDGlobal = getIDFA();
            }
        }).start();
    }


    /**
     * Falls back to Settings.Secure.ANDROID_ID while the stored value is the "-1" marker, empty or
     * null, such as before the thread finishes or after getIDFA returned null.
     */
    public static String nativeGetDeviceID() {
        if((deviceIDGlobal == "-1") || (deviceIDGlobal == "") || (deviceIDGlobal == null))
            return Settings.Secure.getString(mainInstanse.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        return deviceIDGlobal;
    }


    public static String nativeGetDestinationPath () {
        return mainInstanse.getFilesDir().getAbsolutePath();
    }

    public static void setDestinationPath () {
        nativeSetDestinationPath(mainInstanse.getFilesDir().getAbsolutePath());
    }

    /**
     * Reads the system configuration's language, not the application's own resources.
     */
    public static String nativeGetSystemLanguage () {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public static String getAppPackageName () {
        return mainInstanse.getApplicationContext().getPackageName();
    }

    /**
     * Only stores the strings; they are parsed when Creator.initView runs, so they must be set
     * before onCreate.
     */
    public static void nativeInputInfo(String titles,String games,String banners){
        titlesList = titles;
        gameList = games;
        bannerList = banners;
    }


    /**
     * Monitor calls these getters in this order for each model and treats a model ID of -1 as
     * nothing delivered yet.
     */
    public static native   String nativeGetModelTitle();
    public static native   String nativeGetUrlStore();
    public static native   String nativeGetModelFileName();
    public static native   String nativeGetImageType();
    public static native   String nativeGetBannerFileName();
    public static native   String nativeGetBannerImgType();
    public static native   int    nativeGetModelID();
    public static native   void   nativeUpdateInfo ();
    public static native   void   nativeSetDestinationPath(String path);

    public static native void nativeInit();


    static  {
        // Loads the library when the class is initialized, before any native method here can be
        // called.
        System.loadLibrary("NativeLibAndroid");
    }

    /**
     * Returns a fixed message when the user limits ad tracking, the ID when available, and null
     * after any of the three caught exceptions; other exceptions propagate.
     */
    public static String getIDFA(){

        String advertId = null;
        try{
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainInstanse.getApplicationContext());
            if(adInfo.isLimitAdTrackingEnabled()){
                return "did not found GAID... sorry";
            }
            advertId = adInfo.getId();
        }catch(IOException e){
            e.printStackTrace();
        }catch(GooglePlayServicesNotAvailableException e){
            e.printStackTrace();
        }catch(GooglePlayServicesRepairableException e){
            e.printStackTrace();
        }
        return advertId;
    }


    public static void getAppName(Context context, String applicationId){
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInformation = packageManager.getApplicationInfo(applicationId, 0);
            final String appName = packageManager.getApplicationLabel(applicationInformation).toString();
            AppName.setText(appName);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Splits the titles on commas; "Alpha,Beta," gives tempTitle {"Alpha","Beta"} and posts
     * indexes 0 then 1. Text after the last comma is stored but never posted, and a comma inside a
     * title starts the next one.
     */
    void parseTitles(){
        CharSequence tmpStr;
        tmpStr = getGameTitles();
        // Sized from numGames, so updateAmountObjects must have run first.
        tempTitle = new String[getNumGames()];
        for(int j = 0 ;j< tempTitle.length;j++){
            tempTitle[j] = "";
        }

        int curentGame = 0;
        int stringSize = tmpStr.length();

        for(int i = 0; i < stringSize ;i++)
        {
            char ch = tmpStr.charAt(i);
            if(ch == ',')
            {
                handlerTitle.sendEmptyMessage(curentGame);
                curentGame++;
            }else{
                tempTitle[curentGame] =  tempTitle[curentGame]+ch;
            }

        }
    }


    /**
     * Collects digits between separators; "[12,5]" adds 12 and 5 and returns 2, while an empty
     * string returns 0. An entry with spaces, or an empty list "[]", reaches Integer.parseInt with
     * a non-number and throws NumberFormatException. The list is appended to, not cleared, so the
     * count covers every call so far.
     */
    int getAmountObjects(){
        CharSequence tmpStr;
        tmpStr = gameList;

        String tmp = "" ;
        int stringSize = tmpStr.length();

        for(int i = 0; i < stringSize; i++) {
            char ch = tmpStr.charAt(i);
            if(ch == '[' || ch == '[' || ch == '\n')
            {
               continue;
            }else{
                if((ch == ',') || (ch == ']')){
                    gameListArray.add(Integer.parseInt(tmp));
                    tmp ="";
                    continue;
                }
            }
            tmp = tmp + ch;
        }
        return gameListArray.size();
    }

    /**
     * Parses bannerList with the same rules as the game list into bannerListArray.
     */
    int getAmountBanners(){
        CharSequence tmpStr;
        tmpStr = bannerList;

        String tmp = "" ;
        int stringSize = tmpStr.length();

        for(int i = 0; i < stringSize ;i++) {
            char ch = tmpStr.charAt(i);
            if(ch == '[' || ch == '[' || ch == '\n')
            {
                continue;
            }else{
                if((ch == ',') || (ch == ']')){
                    bannerListArray.add(Integer.parseInt(tmp));
                    tmp ="";
                    continue;
                }
            }
            tmp = tmp + ch;
        }
        return bannerListArray.size();
    }


    /**
     * Builds paths under the files directory, so uri "g12" with type "png" becomes
     * ".../files/g12.png"; every slot whose game ID matches gets the new Model.
     */
    void addMolels(int ID, String title, String uri, String urlStore,String imgType,String bannerUri, String bannerImgType){
        String path = getFilesDir().getAbsolutePath();
        String fullUri = path +"/"+uri+"."+ imgType;
        String fullBannerUri = path +"/"+bannerUri+"."+ bannerImgType;
        for(int i = 0; i < getNumGames() ;i++){
            if(ID == gameListArray.get(i)){
                models.set(i,new Model(ID , title, fullUri, uri, urlStore, imgType, bannerUri, bannerImgType, fullBannerUri));
            }
        }
    }


    /**
     * Binds the layout views and creates one icon button and title per game and one button per
     * banner, before createList adds them to rows.
     */
    void initObjects(){
        LinearLayout bannerBase = (LinearLayout) findViewById(R.id.BannerList);
        bannerBase.setGravity(Gravity.CENTER);
        noInternetText = (TextView)findViewById(R.id.TextView);
        listRows        = 2;
        rowWidth        = 0;
        thirt_line      = false;

        startGame       =  (Button)findViewById(R.id.StartGameBtn);
        AppName         =  (TextView)findViewById(R.id.GameName);
        gameTable       =  (TableLayout)findViewById(R.id.TableGamesList);
        bannerTable     =  (TableLayout)findViewById(R.id.TableBannerList);
        selectedGameImage = (ImageView)findViewById(R.id.SelectedGame);
        int gamesSize   = getNumGames();
        int bannerSize  = getAmountBanners();
        ButtonRow       =   new ImageButton[gamesSize];
        ButtonRowBanners = new ImageButton[bannerSize];
        titleRow        =   new TextView[gamesSize];


        for(int i =0;i<gamesSize;i++){
            ButtonRow[i] = new ImageButton(this);
            titleRow[i]  = new TextView(this);
        }

        for(int i=0;i< bannerSize ;i++){
            ButtonRowBanners[i] = new ImageButton(this);
        }

        // The no-internet text stays visible only when no games were parsed.
        if (gamesSize > 0) {
            noInternetText.setVisibility(View.INVISIBLE);
        }

    }


    public int getNumGames() {
        return numGames;
    }

    public void setNumGames(int numGames) {
        this.numGames = numGames;
    }

    /**
     * Games are counted first because initArrayBuffer sizes models by getNumGames; n only sets the
     * initial capacity.
     */
    void updateAmountObjects() {
        setNumGames(getAmountObjects());
        int n = getAmountBanners();
        setNumBanners(n);
        initArrayBuffer(n);
    }

    /**
     * Linear search returning the first matching position, or -1 when the ID is not in the game
     * list.
     */
    int  getModelIndexByID(int ModelId){
        int n = getNumGames();
        for (int i=0;i<n;i++){
            if(ModelId == gameListArray.get(i)){
                return i;
            }
        }
        return -1;
    }


 public int getNumBanners() {
        return numBanners;
    }

    public void setNumBanners(int numBanners) {
        this.numBanners = numBanners;
    }

    /**
     * Fills one null per game, so models.set in addMolels has a slot to replace.
     */
    void initArrayBuffer(int bannerSize){
        models = new ArrayList<>(bannerSize);
        for (int i = 0;i< getNumGames() ;i++){
            models.add(null);
        }
    }

    /**
     * Worker thread that receives models from the native side without blocking the UI thread.
     */
    class Monitor{
        Thread t = new Thread(new Runnable() {
            public void run() {
                checkUnloadedModels();
            }
        });

        // Polls the native side until every game model has been received
        void checkUnloadedModels(){
            // Spins without sleeping while the native side returns -1; with zero games,
            // cursorCount already equals getNumGames and the loop ends at once.
            int cursorCount = 0;
            for (;;){
                if ((getNumGames() != 0)&&(cursorCount < getNumGames())){
                    int id = nativeGetModelID();
                    String  title = nativeGetModelTitle();
                    String  uri = nativeGetModelFileName();
                    String  urlStore = nativeGetUrlStore();
                    String  imgType = nativeGetImageType();
                    String  bannerUri = nativeGetBannerFileName();
                    String  bannerImgType = nativeGetBannerImgType();
                    if (id != -1){
                        // The model is stored before its index is posted, so the handler's
                        // models.get finds the slot filled.
                        addMolels(id,title,uri,urlStore,imgType,bannerUri,bannerImgType);
                        int index = getModelIndexByID(id);
                        handler.sendEmptyMessage(index);
                        cursorCount++;
                    }
                }else if (cursorCount == getNumGames()) {
                    break;
                }
            }
        }

        void start(){
            t.start();
        }
    }



    boolean isNeedThirdLine(){
        return thirt_line;
    }


    void setGameTitles(String titles){
        titlesList = titles;
        parseTitles();
    }
    String getGameTitles(){
        return titlesList;
    }



    /**
     * Only finishes the activity, returning to whatever launched it.
     */
    void StartGame(){
        finish();
    }


    int getGameIDByIndex(int index){
        // Only the upper bound is checked; an index at or above the game count yields -1.
        if (index < getNumGames()){
          return gameListArray.get(index);
        }
        return -1;
    }


    int getBannerIDByIndex(int index){
        if (index < getNumBanners()){
            return bannerListArray.get(index);
        }
        return -1;
    }

    int getBannerIndexByID(int Id){
        int n = getNumBanners();
        for (int i=0;i<n;i++){
             if(Id == bannerListArray.get(i)){
                 return i;
             }
        }
        return -1;
    }


    /**
     * Re-parses the stored titles and posts each one to the title handler.
     */
    void updateGameTitles(){
        setGameTitles(getGameTitles());
    }



    float DPtoPixel(float dp){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // densityDpi divided by 160; at 480 dpi the density is 3.0, so 10 dp becomes 30 px.
        float density = displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return dp * density;
    }


    float PixeltoDP(float pixels){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float density = displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return pixels / density;
    }


    void setBottomPanelScale(float wdt,float hgt,float xdpi){
        RelativeLayout panel    = (RelativeLayout) findViewById(R.id.BottomPanel);
        // Scale is screen width over the panel's layout width; 1920 over 640 gives 3.
        float tmpScale = wdt / panel.getLayoutParams().width;
        float bodyHight = panel.getLayoutParams().height;
        panel.setScaleX(tmpScale);
        panel.setScaleY(tmpScale);
        // Scaling about the pivot grows the height by scale*h - h, split over both edges; with h
        // 100 and scale 3, each edge moves 100 px and the panel is shifted by that.
        float bottomPadding = ((tmpScale* bodyHight)-bodyHight)/2;
        panel.setY(panel.getPivotY() - bottomPadding);


    }


    void setBannerScale(float wdt,float hgt,float xdpi){
        RelativeLayout panel    = (RelativeLayout) findViewById(R.id.ScrollBannerParent);
        int bannerNum = getNumBanners();
        if(bannerNum ==0)
        {
            // Zero banners count as one so the width division below cannot divide by zero.
            bannerNum+=1;
        }
        float tmpScale  = wdt / panel.getLayoutParams().width;
        // Compound assignment casts the float product back to int, so the panel width becomes
        // roughly the screen width.
        panel.getLayoutParams().width  *= tmpScale;
        panel.getLayoutParams().height *= tmpScale;
        int tmpHgt = panel.getLayoutParams().height;
        panel.setY(panel.getPivotY());
        // Banners share the screen width equally; 1920 px over 4 banners gives 480 px each.
        row_banner_width   = (int)wdt / bannerNum;
        row_banner_hight   = tmpHgt;

    }

    void  setScaleGameIco(float wdt,float hgt,float xdpi)
    {
        double ratio = wdt / hgt;

        double standardIdeal = 16.0 / 9.0;


        double difference = (1 - (ratio / standardIdeal));
        if(difference < 0)
        {
            difference *=-1;
        }
        // The further the aspect ratio is from 16:9, the larger the factor; 1920x1080 gives 1.05,
        // 2400x1080 about 1.04, and 2048x1536 about 1.73.
        double gameIcoScale = Math.abs(standardIdeal / ratio) * (1+difference+0.05);

        double widthInch = wdt /xdpi;
        double heightInch = hgt /xdpi;

        // Screen diagonal in inches, using xdpi for both axes.
        double tabletSize = Math.sqrt(Math.pow(widthInch,2)+Math.pow(heightInch,2));

        // 4:3 or narrower screens larger than 6 inches get a third row
        if(Math.round(10*ratio)  <= Math.round(10*(4.0/3.0))
                && tabletSize > 6.0)
        {
            // The 4:3 example drops from about 1.73 to about 1.21, so three rows fit the height.
            gameIcoScale/=1.43;
            thirt_line = true;
        }

        RelativeLayout panel = (RelativeLayout) findViewById(R.id.ScrollParent);
        TableLayout gamesTable = (TableLayout) findViewById(R.id.TableGamesList);
        gamesTable.setPadding(30,0,30,0);
        double tmpScale = wdt / panel.getLayoutParams().width;
        panel.getLayoutParams().width = (int)(tmpScale * panel.getLayoutParams().width);
        // Panel height follows the width scale and the icon factor; the rows then take half of it
        // each, split 68% icon and 32% title, so 400 px gives 136 px icons and 64 px titles.
        double scaledHeight = tmpScale * panel.getLayoutParams().height * gameIcoScale;
        panel.getLayoutParams().height = (int)scaledHeight;
        double halfHeight = scaledHeight / 2.0;
        row_ico_hight   = (int)(0.68 * halfHeight);
        row_ico_width   = row_ico_hight;
        row_title_width = row_ico_width;
        row_title_hight = (int)(halfHeight * 0.32);
        if(thirt_line)
        {
            // Gives the third row room; compound assignment truncates the result back to int.
            panel.getLayoutParams().height *=1.45;
            row_ico_width += 26;

        }
        // Text grows with the width scale less 4, with a floor of 12; a scale of 3 gives 32,
        // applied by TextView.setTextSize in sp.
        textSize = (int)(tmpScale * 12.0);
        textSize-= 4;
        if(textSize < 12) textSize = 12;
    }



    /**
     * setScaleGameIco must run before createList, which reads thirt_line and the row sizes it
     * sets.
     */
    void tryScaleObjects(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        float xdpi = displaymetrics.xdpi;
        setBottomPanelScale(width, height , xdpi);
        setBannerScale(width,height,xdpi);
        setScaleGameIco(width,height,xdpi);
    }


    /**
     * Runs on the UI thread from handler; replaces the loading animation with the game image and
     * undoes the shrink createList applied, then does the same for a banner carrying the same game
     * ID.
     */
    void updateMolelsImage(int index){
        Model m = models.get(index);
        int id                  =     m.ID;
        String uri              =     m.uri;
        ButtonRow[index].setImageURI(Uri.parse(uri));
        ButtonRow[index].setBackgroundResource(R.drawable.back_alpha);
        ButtonRow[index].setScaleX(1.0f);
        ButtonRow[index].setScaleY(1.0f);
        int bannerIndex = getBannerIndexByID(id);
        if (bannerIndex > -1){
            String bannerUri = m.bannerUri;
            ButtonRowBanners[bannerIndex].setImageURI(Uri.parse(bannerUri));
            ButtonRowBanners[bannerIndex].setBackgroundResource(R.drawable.banner_back);
            ButtonRowBanners[bannerIndex].setScaleX(1.0f);
            ButtonRowBanners[bannerIndex].setScaleY(1.0f);
        }
    }


    /**
     * Builds the screen and serves as the one click listener for every button, telling them apart
     * by view ID.
     */
    class Creator implements View.OnClickListener{
        public void initView(){
            // Order matters: counts before titles and views, which are sized from them; sizes
            // before createList; the list before Monitor, whose posts touch the buttons.
            updateAmountObjects();
            // Title messages queued here are handled after onCreate returns, by which time
            // initObjects has created titleRow.
            updateGameTitles();
            initObjects();
            tryScaleObjects();
            createList();
            Monitor monitor = new Monitor();
            monitor.start();
            startGame.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Game buttons have IDs 0 to games-1 and banners follow; with 4 games and 2 banners,
            // ID 5 is banner index 1, whose game ID picks the model. IDs outside 0 to
            // games+banners finish the activity.
            int id = v.getId();
            int gamesSize =  getNumGames();
            int bannerSize = getNumBanners();

            if (!(id >= 0 && id <= gamesSize + bannerSize ))
            {
                StartGame();
            }else {
                int gameID;
                if (id >= gamesSize){
                   gameID  = getBannerIDByIndex(id-gamesSize);
                }else {
                   gameID  = getGameIDByIndex(id);
                }
                int index = getModelIndexByID(gameID);
                if (models.get(index) == null) return;
                String url = models.get(index).getUrlStore();
                // Opens the model's store URL with ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }



        public void createList()
        {
            int gamesSize   = getNumGames();
            int countRows   = 2;

            if(isNeedThirdLine())
            {
                countRows = 3;


            }
            if(numGames % listRows == 0){
                // rowWidth is the column count rounded up, so 5 games over 2 rows give 3.
                rowWidth = numGames / listRows;
            }else{
                rowWidth = numGames / listRows;
                rowWidth++;
            }

            // init rows
            int l =1;
            for(int i = 0 ;i< gamesSize ;i++){
               if(l == 1){
                   row_1_Ico = (TableRow)findViewById(R.id.Line_1_Ico);
                   row_1_Ico.setGravity(Gravity.LEFT);
                   row_1_Title = (TableRow)findViewById(R.id.Line_1_Title);
                   row_1_Title.setGravity(Gravity.TOP);
               }else if(l == 2) {
                   row_2_Ico = (TableRow) findViewById(R.id.Line_2_Ico);
                   row_2_Ico.setGravity(Gravity.LEFT);
                   row_2_Title = (TableRow) findViewById(R.id.Line_2_Title);
                   row_2_Title.setGravity(Gravity.TOP);
               }else if(l == 3) {
                    row_3_Ico = (TableRow) findViewById(R.id.Line_3_Ico);
                    row_3_Ico.setGravity(Gravity.LEFT);
                    row_3_Title = (TableRow) findViewById(R.id.Line_3_Title);
                    row_3_Title.setGravity(Gravity.TOP);
               }
                if(l == countRows){
                    l =0;
                }
                l++;
            }

            //set params
            TableRow.LayoutParams  lineLeyoutICO = new TableRow.LayoutParams();
            lineLeyoutICO.width  = row_ico_width;
            lineLeyoutICO.height = row_ico_hight;

            TableRow.LayoutParams  lineLeyoutTitle = new TableRow.LayoutParams();
            lineLeyoutTitle.width  = row_title_width;
            lineLeyoutTitle.height = row_title_hight;

            TableLayout.LayoutParams gameTableParams = new TableLayout.LayoutParams();
            gameTable.setLayoutParams(gameTableParams);
            gameTable.setGravity(Gravity.TOP);
            // k cycles like l, so game i goes to row i % countRows + 1; with two rows, games 0, 2,
            // 4 sit on top and 1, 3 below.
            int k = 1;
            for(int i = 0 ;i< gamesSize;i++){
                ButtonRow[i].setLayoutParams(lineLeyoutICO);
                // The ID ties the button to its game index for onClick; titles get the same IDs.
                ButtonRow[i].setId(i);
                ButtonRow[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                ButtonRow[i].setBackgroundResource(R.drawable.loading_animation);
                animation =(AnimationDrawable) ButtonRow[i].getBackground();
                animation.setOneShot(false);
                ButtonRow[i].setPadding(15, 8, 15, 0);
                animation.start();
                if(animation.isRunning()){
                    // Icons shrink while the loading animation plays; updateMolelsImage sets them
                    // back to full size.
                    ButtonRow[i].setScaleX(0.4f);
                    ButtonRow[i].setScaleY(0.4f);
                }

                titleRow[i].setLayoutParams(lineLeyoutTitle);
                titleRow[i].setId(i);
                titleRow[i].setTextSize(textSize);
                titleRow[i].setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                titleRow[i].setPadding(7, 0, 7, 0);
                titleRow[i].setTypeface(null, Typeface.BOLD);
                titleRow[i].setSingleLine(false);
                titleRow[i].setEllipsize(TextUtils.TruncateAt.END);
                titleRow[i].setLines(2);


                ButtonRow[i].setOnClickListener(this);
                if(k == 1){
                    row_1_Ico.addView(ButtonRow[i]);
                    row_1_Title.addView(titleRow[i]);
                }else if(k == 2){
                    row_2_Ico.addView(ButtonRow[i]);
                    row_2_Title.addView(titleRow[i]);
                }else if(k == 3){
                    row_3_Ico.addView(ButtonRow[i]);
                    row_3_Title.addView(titleRow[i]);
                }

                if(k == countRows){
                    k =0;
                }
            k++;
            }

            //init banners
            TableRow.LayoutParams lineLeyoutBanner = new TableRow.LayoutParams();
            lineLeyoutBanner.width  = row_banner_width;
            lineLeyoutBanner.height = row_banner_hight;

            TableLayout.LayoutParams bannerTableParams = new TableLayout.LayoutParams();
            bannerTable.setLayoutParams(bannerTableParams);
            bannerTable.setGravity(Gravity.CENTER);
            for(int i = 0 ;i< numBanners ;i++){
                ButtonRowBanners[i].setLayoutParams(lineLeyoutBanner);
                // Banner IDs start after the last game ID, matching the offset onClick subtracts.
                ButtonRowBanners[i].setId(i+gamesSize);
                ButtonRowBanners[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                ButtonRowBanners[i].setPadding(0, 0, 0, 0);
                ButtonRowBanners[i].setBackgroundResource(R.drawable.loading_animation);
                animation =(AnimationDrawable) ButtonRowBanners[i].getBackground();
                animation.setOneShot(false);
                animation.start();
                ButtonRowBanners[i].setOnClickListener(this);
                if(animation.isRunning()){
                    ButtonRowBanners[i].setScaleX(0.15f);
                    ButtonRowBanners[i].setScaleY(0.35f);
                }
                bannerIco = (TableRow) findViewById(R.id.BannerIco);
                bannerIco.addView(ButtonRowBanners[i]);
            }
        }
    }

}
