package live.matrixminds.modforge;

public final class R {
    private R() {}

    public static final class drawable {
        public static int forum_archive = 0x7f050000;
        public static int forum_broadcast = 0x7f050001;
        public static int forum_general = 0x7f050002;
        public static int forum_network_hero = 0x7f050003;
        public static int forum_unexplained = 0x7f050004;
        public static int gateway_collections = 0x7f050005;
        public static int gateway_living_node = 0x7f050006;
        public static int gateway_projects = 0x7f050007;
        public static int gateway_wall = 0x7f050008;
        public static int ic_modforge = 0x7f05000f;
        public static int living_journey_building = 0x7f050010;
        public static int living_journey_changed = 0x7f050011;
        public static int living_journey_quick = 0x7f050012;
        public static int living_journey_shaped = 0x7f050013;
        public static int living_node_chapters = 0x7f050014;
        public static int living_node_core = 0x7f050015;
        public static int living_node_current_signal = 0x7f050016;
        public static int living_node_evolution = 0x7f050017;
        public static int living_node_influences = 0x7f050018;
        public static int living_node_legacy_vault = 0x7f050019;
        public static int living_node_missions = 0x7f05001a;
        public static int living_node_personal_protocol = 0x7f05001b;
        public static int living_node_skills = 0x7f05001c;
        public static int modforge_home_hero = 0x7f05001d;
        public static int nav_bbs = 0x7f05001e;
        public static int nav_home = 0x7f05001f;
        public static int nav_profile = 0x7f050020;
        public static int nav_sync = 0x7f050021;
        public static int node_access_background = 0x7f050022;
        public static int node_connection_background = 0x7f050023;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_ModForge = 0x7f0a000a;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() {}
    }
}
