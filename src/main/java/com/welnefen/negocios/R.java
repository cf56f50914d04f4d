package com.welnefen.negocios;

public final class R {
    private R() {}

    public static final class drawable {
        public static int cic_marca = 2131165271;
        public static int dialog_card = 2131165291;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int updates_manifest_url = 2131558449;

        private string() {}
    }

    public static final class style {
        public static int Theme_TacaDialog = 2131624202;
        public static int Theme_TacaNegocios = 2131624203;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;

        private xml() {}
    }
}
