package com.nd.contentService;

public final class R {

    public static final class string {
        public static final int CS_CHECK_DENTRY_NAME_FAILED = 2131230830;
        public static final int CS_CHUNK_NOT_FOUND = 2131230831;
        public static final int CS_CREATE_DENTRY_FAILED = 2131230832;
        public static final int CS_CREATE_SERVICE_FAILED = 2131230833;
        public static final int CS_DELETE_DENTRY_FAILED = 2131230834;
        public static final int CS_DELETE_SERVICE_FAILED = 2131230835;
        public static final int CS_DENTRY_CANNOT_BE_DELETED = 2131230836;
        public static final int CS_DENTRY_EXIST_SAME_NAME = 2131230837;
        public static final int CS_DENTRY_EXPIRED = 2131230838;
        public static final int CS_DENTRY_NOT_ALLOWED_MOVE = 2131230839;
        public static final int CS_DENTRY_NOT_BE_DELETED = 2131230840;
        public static final int CS_DENTRY_NOT_FOUND = 2131230841;
        public static final int CS_DENTRY_NOT_NEED_MOVE = 2131230842;
        public static final int CS_DENTRY_NOT_SHARE = 2131230843;
        public static final int CS_DENTRY_TYPE_NOT_CORRECT = 2131230844;
        public static final int CS_DOMAIN_FORBIDDEN = 2131230845;
        public static final int CS_DOWNLOAD_DENTRY_IS_PACKING = 2131230846;
        public static final int CS_DOWNLOAD_DENTRY_NOT_FOUND = 2131230847;
        public static final int CS_FILESTREAM_NOT_FOUND = 2131230848;
        public static final int CS_FILE_COUNTNOT_COVER = 2131230849;
        public static final int CS_FILE_IS_EXIST = 2131230850;
        public static final int CS_FILE_NAME_IS_EXIST = 2131230851;
        public static final int CS_FILE_NOT_EXIST = 2131230852;
        public static final int CS_FILE_NOT_PACKING = 2131230853;
        public static final int CS_FILE_PROCESS_NOT_FOUND = 2131230854;
        public static final int CS_FILE_TYPE_NOT_CORRECT = 2131230855;
        public static final int CS_IMAGE_CONVERT_FAILED = 2131230856;
        public static final int CS_INFOJSON_CONVERT_FAILED = 2131230857;
        public static final int CS_INODE_NOT_FOUND = 2131230858;
        public static final int CS_INVALID_ARGUMENT = 2131230859;
        public static final int CS_METAJSON_CONVERT_FAILED = 2131230860;
        public static final int CS_MONGODB_OPTION_FAILED = 2131230861;
        public static final int CS_NOT_IN_COMMON_DENTRY = 2131230862;
        public static final int CS_PASSWORD_NOT_CORRECT = 2131230863;
        public static final int CS_RANGE_NG_THUMBNAIL = 2131230864;
        public static final int CS_READ_DENTRY_FAILED = 2131230865;
        public static final int CS_READ_FROM_GRIDFS_FAILED = 2131230866;
        public static final int CS_READ_FROM_S3_FAILER = 2131230867;
        public static final int CS_READ_MONOGODB_CONFIG_FAILED = 2131230868;
        public static final int CS_READ_S3_CONFIG_FAILED = 2131230869;
        public static final int CS_READ_SERVICE_FAILED = 2131230870;
        public static final int CS_REQUIRE_ARGUMENT = 2131230871;
        public static final int CS_REQUIRE_PASSWORD = 2131230872;
        public static final int CS_REQUIRE_TWO_SELECT_ONE = 2131230873;
        public static final int CS_REQUIRE_UPLOAD_FILE = 2131230874;
        public static final int CS_SERVICE_FORBIDDEN = 2131230875;
        public static final int CS_SERVICE_NAME_IS_EXIST = 2131230876;
        public static final int CS_SERVICE_NAME_LENGTH_CROSSED = 2131230877;
        public static final int CS_SERVICE_NOT_FOUND = 2131230878;
        public static final int CS_SESSION_EXPIRED = 2131230879;
        public static final int CS_SESSION_FORBIDDEN = 2131230880;
        public static final int CS_SESSION_IS_EMPTY = 2131230881;
        public static final int CS_SESSION_NOT_FOUND = 2131230882;
        public static final int CS_THUMBNAIL_ERROR = 2131230883;
        public static final int CS_UNKNOWN_DENTRY_TYPE = 2131230884;
        public static final int CS_UNKNOWN_ROLE = 2131230885;
        public static final int CS_UNSUPPORTED_DOWNLOAD_FOLDER = 2131230886;
        public static final int CS_UPDATE_DENTRY_FAILED = 2131230887;
        public static final int CS_UPDATE_SERVICE_FAILED = 2131230888;
        public static final int CS_UPLOAAD_FILE_FAILED = 2131230889;
        public static final int CS_UPLOAD_TO_GRIDFS_FAILED = 2131230890;
        public static final int CS_UPLOAD_TO_S3_FAILED = 2131230891;
        public static final int contentservicesdk_app_name = 2131230892;
        public static final int contentservicesdk_download_fail_file_empty = 2131230893;
        public static final int contentservicesdk_download_fail_url_empty = 2131230894;
        public static final int contentservicesdk_is_download_fail = 2131230895;
        public static final int contentservicesdk_is_downloading = 2131230896;
        public static final int contentservicesdk_is_upload_fail = 2131230897;
        public static final int contentservicesdk_is_uploading = 2131230898;
        public static final int contentservicesdk_network_unavailable = 2131230899;
        public static final int contentservicesdk_unknownhost = 2131230900;
        public static final int contentservicesdk_upload_file_is_empty = 2131230901;
        public static final int contentservicesdk_upload_file_name_path_empty = 2131230902;
        public static final int contentservicesdk_upload_info_is_empty = 2131230903;
    };

    public static final class drawable {

        public static final int contentservice_ic_circle_default = 2130837512;
        public static final int contentservice_ic_default = 2130837513;
    };
}
