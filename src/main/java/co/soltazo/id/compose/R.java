package co.soltazo.id.compose;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int lid_accept          =  2131689552;
        public static int lid_accepted        =  2131689553;
        public static int lid_account         =  2131689554;
        public static int lid_add             =  2131689555;
        public static int lid_adult           =  2131689556;
        public static int lid_age             =  2131689557;
        public static int lid_already         =  2131689558;
        public static int lid_back            =  2131689559;
        public static int lid_bad_code        =  2131689560;
        public static int lid_busy            =  2131689561;
        public static int lid_cancel          =  2131689562;
        public static int lid_child           =  2131689563;
        public static int lid_claim           =  2131689564;
        public static int lid_claimed         =  2131689565;
        public static int lid_close           =  2131689566;
        public static int lid_cloud           =  2131689567;
        public static int lid_code            =  2131689568;
        public static int lid_confirm         =  2131689569;
        public static int lid_conflict        =  2131689570;
        public static int lid_copied          =  2131689571;
        public static int lid_copy            =  2131689572;
        public static int lid_decline         =  2131689573;
        public static int lid_delete          =  2131689574;
        public static int lid_delete_note     =  2131689575;
        public static int lid_empty           =  2131689576;
        public static int lid_error           =  2131689577;
        public static int lid_friends         =  2131689578;
        public static int lid_games           =  2131689579;
        public static int lid_guest           =  2131689580;
        public static int lid_hide            =  2131689581;
        public static int lid_invites         =  2131689582;
        public static int lid_level           =  2131689583;
        public static int lid_link            =  2131689584;
        public static int lid_linked          =  2131689585;
        public static int lid_logout          =  2131689586;
        public static int lid_logout_note     =  2131689587;
        public static int lid_name            =  2131689588;
        public static int lid_pending         =  2131689589;
        public static int lid_promo           =  2131689590;
        public static int lid_remove          =  2131689591;
        public static int lid_requests        =  2131689592;
        public static int lid_restricted      =  2131689593;
        public static int lid_retry           =  2131689594;
        public static int lid_rewards         =  2131689595;
        public static int lid_save            =  2131689596;
        public static int lid_saved           =  2131689597;
        public static int lid_sent            =  2131689598;
        public static int lid_show            =  2131689599;
        public static int lid_switch          =  2131689600;
        public static int lid_teen            =  2131689601;
    }
}
