package cn.sellator.mobile;

public final class R {
    private R() {}

    public static final class id {
        public static int tabBar = 0x7f0801f8;
        public static int tabTodo = 0x7f0801fe;
        public static int tabTalent = 0x7f0801fd;
        public static int tabCoop = 0x7f0801f9;
        public static int tabScript = 0x7f0801fb;
        public static int tabSearch = 0x7f0801fc;
        public static int tabAddTalent = 0x7f0801f7;
        public static int progress = 0x7f080197;

        public static int panelTitle = 0x7f080188;
        public static int panelClose = 0x7f080182;
        public static int panelCollapse = 0x7f080183;
        public static int etFollowContent = 0x7f0800d2;
        public static int btnPickTime = 0x7f080075;
        public static int tvFollowTime = 0x7f080235;
        public static int btnClearTime = 0x7f080071;
        public static int categoryContainer = 0x7f08007f;
        public static int quickSelectContainer = 0x7f08019a;
        public static int panelPreview = 0x7f080186;
        public static int panelContent = 0x7f080184;

        public static int addTalentContainer = 0x7f080049;
        public static int btnAddTalentRefresh = 0x7f08006f;

        public static int panelCurrentTalent = 0x7f080185;

        public static int statusText = 0x7f0801f1;
        public static int btnLogin = 0x7f080072;
        public static int btnOverlay = 0x7f080074;
        public static int btnStart = 0x7f080078;
        public static int btnStop = 0x7f080079;

        public static int addTalentIdCopy = 0x7f08004b;
        public static int addTalentName = 0x7f08004d;
        public static int addTalentMeta = 0x7f08004c;
        public static int addTalentWechat = 0x7f080051;
        public static int addTalentOwnerWechat = 0x7f08004e;
        public static int addTalentContactStatus = 0x7f080048;
        public static int addTalentTags = 0x7f080050;
        public static int addTalentDouyin = 0x7f08004a;
        public static int addTalentBizScene = 0x7f080047;
        public static int addTalentSave = 0x7f08004f;
        public static int talentContainer = 0x7f08020c;
        public static int todoContainer = 0x7f080221;
        public static int coopContainer = 0x7f08009b;
        public static int scriptContainer = 0x7f0801b0;
        public static int searchContainer = 0x7f0801ba;
        public static int btnCheckUpdate = 0x7f080070;

        public static int loginStateText = 0x7f08011d;
        public static int panelBody = 0x7f080181;

        public static int etSearch = 0x7f0800d5;
        public static int btnSearch = 0x7f080076;
        public static int btnSearchId = 0x7f080077;
        public static int rbStatus0 = 0x7f08019d;
        public static int rbStatus1 = 0x7f08019e;
        public static int rbStatus2 = 0x7f08019f;
        public static int rbStatus3 = 0x7f0801a0;
        public static int rgSampleStatus = 0x7f0801a4;
        public static int etExpressNo = 0x7f0800d1;
        public static int etAddress = 0x7f0800d0;
        public static int btnManual = 0x7f080073;
        public static int etSampleProduct = 0x7f0800d4;

        public static int scriptContent = 0x7f0801b1;
        public static int scriptCopy = 0x7f0801b2;
        public static int scriptMeta = 0x7f0801b3;
        public static int scriptTitle = 0x7f0801b4;

        public static int searchMeta = 0x7f0801bb;
        public static int searchName = 0x7f0801bc;

        public static int todoContent = 0x7f080222;
        public static int todoDone = 0x7f080223;
        public static int todoTime = 0x7f080224;
        public static int todoTitle = 0x7f080225;

        public static int sectionAddTalent = 0x7f0801c7;
        public static int sectionCoop = 0x7f0801c8;
        public static int sectionScript = 0x7f0801c9;
        public static int sectionTalent = 0x7f0801cb;
        public static int sectionSearch = 0x7f0801ca;
        public static int sectionTodo = 0x7f0801cc;

        public static int etTenantCode = 0x7f0800d6;
        public static int etUsername = 0x7f0800d7;
        public static int etPassword = 0x7f0800d3;
        public static int cbDebug = 0x7f080080;

        public static int filterBizScene = 0x7f0800e0;
        public static int filterTalentType = 0x7f0800e2;
        public static int filterTalentLevel = 0x7f0800e1;

        public static int panelStatus = 0x7f080187;
        public static int kvLabel = 0x7f080110;
        public static int kvValue = 0x7f080111;
        public static int kvCopy = 0x7f08010f;

        private id() {}
    }

    public static final class drawable {
        public static int panel_bg = 0x7f0700f9;
        public static int floating_bg = 0x7f070099;
        public static int floating_bg_host = 0x7f07009a;

        public static int ic_launcher = 0x7f0700a7;

        private drawable() {}
    }

    public static final class layout {
        public static int floating_button = 0x7f0b0030;
        public static int item_add_talent = 0x7f0b0034;
        public static int item_script = 0x7f0b0036;
        public static int result_panel = 0x7f0b0072;

        public static int activity_login = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int dialog_add_follow = 0x7f0b002e;
        public static int floating_panel = 0x7f0b0031;
        public static int dialog_sample_manage = 0x7f0b002f;

        public static int item_kv_cell = 0x7f0b0035;
        public static int item_search = 0x7f0b0037;
        public static int item_todo = 0x7f0b0038;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_SellatorSpike = 0x7f0f0227;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;

        private xml() {}
    }
}
