package com.eldavik.gallery;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int demo_video_card_bg = 2130968576;
    public static int demo_video_preview_bg = 2130968577;
    public static int ic_back_arrow = 2130968578;
    public static int ic_play_circle = 2130968579;
    public static int import_progress_bg = 2130968580;
    public static int video_back_button_bg = 2130968593;
  }

  public static final class id {
    private id() {}
    public static int aboutButton = 2131034112;
    public static int aboutFooter = 2131034113;
    public static int appLogo = 2131034152;
    public static int appTagline = 2131034153;
    public static int appTitle = 2131034154;
    public static int backButton = 2131034156;
    public static int callUsButton = 2131034158;
    public static int contactNumber = 2131034160;
    public static int demoVideoCard = 2131034161;
    public static int demoVideoPreviewContainer = 2131034162;
    public static int demoVideoThumbnail = 2131034163;
    public static int findDownloads = 2131034165;
    public static int findDownloadsSubtitle = 2131034166;
    public static int footerTermsButton = 2131034167;
    public static int galleryList = 2131034169;
    public static int importBackHome = 2131034172;
    public static int importBrand = 2131034173;
    public static int importContent = 2131034174;
    public static int importErrorMessage = 2131034175;
    public static int importErrorPanel = 2131034176;
    public static int importPercent = 2131034177;
    public static int importProgress = 2131034178;
    public static int importRetry = 2131034179;
    public static int importSpinner = 2131034180;
    public static int importStatus = 2131034181;
    public static int importTitle = 2131034182;
    public static int playVideoButton = 2131034191;
    public static int rootLayout = 2131034194;
    public static int selectGallery = 2131034195;
    public static int videoRoot = 2131034213;
    public static int videoView = 2131034214;
    public static int visitWebsiteButton = 2131034216;
  }

  public static final class layout {
    private layout() {}
    public static int activity_about = 2131165184;
    public static int activity_import_progress = 2131165185;
    public static int activity_main = 2131165186;
    public static int activity_video_player = 2131165187;
    public static int demo_video_preview = 2131165189;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }

  public static final class raw {
    private raw() {}
    public static int demo = 2131296256;
    public static int selection_video = 2131296257;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131361792;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131427328;
    public static int ImportProgressTheme = 2131427329;
    public static int VideoPlayerTheme = 2131427335;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131558400;
  }
}
