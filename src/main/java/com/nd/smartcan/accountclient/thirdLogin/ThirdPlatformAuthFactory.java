/*
 * Picks and constructs the third-party login handler for a parameter object by its platform type.
 * It first checks the parameters with that platform's checkParam and reports any problem as an
 * ErrorParamException carrying a numeric code.
 */
package com.nd.smartcan.accountclient.thirdLogin;

import android.text.TextUtils;

import com.nd.smartcan.accountclient.thirdLogin.common.ErrorParamException;
import com.nd.smartcan.accountclient.thirdLogin.internal.interfaceImpl.QQLoginAuth;
import com.nd.smartcan.accountclient.thirdLogin.internal.interfaceImpl.SinaWeiboLoginAuth;
import com.nd.smartcan.accountclient.thirdLogin.internal.interfaceImpl.WeiXinLoginAuth;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdLoginParam;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformAuthBase;

/**
 * 第三方平台授权工厂
 *
 */
public final class ThirdPlatformAuthFactory {

    private ThirdPlatformAuthFactory() {
    }

    /**
     * 获取第三方接口实例
     *
     * @param stuAuthParam 授权参数
     * @return 实例
     * @throws ErrorParamException
     */
    public static IThirdPlatformAuthBase getThirdLoginHandler(IThirdLoginParam stuAuthParam) throws ErrorParamException {
        if (null == stuAuthParam) {
            throw new ErrorParamException(1);
        }
        // The type is compared case-insensitively against sinawb, qq and weixin, so for example QQ
        // selects QQLoginAuth; a null or empty type skips every branch.
        if (!TextUtils.isEmpty(stuAuthParam.getPlatformType())) {
            if (stuAuthParam.getPlatformType().equalsIgnoreCase("sinawb")) {
                final int ret = SinaWeiboLoginAuth.checkParam(stuAuthParam);
                // checkParam returns 0 for acceptable parameters, and any other value is thrown
                // unchanged as the exception's code.
                if (0 != ret) {
                    throw new ErrorParamException(ret);
                }
                return new SinaWeiboLoginAuth(stuAuthParam);
            } else if (stuAuthParam.getPlatformType().equalsIgnoreCase("qq")) {
                final int ret = QQLoginAuth.checkParam(stuAuthParam);
                if (0 != ret) {
                    throw new ErrorParamException(ret);
                }
                return new QQLoginAuth(stuAuthParam);
            } else if (stuAuthParam.getPlatformType().equalsIgnoreCase("weixin")) {
                final int ret = WeiXinLoginAuth.checkParam(stuAuthParam);
                if (0 != ret) {
                    throw new ErrorParamException(ret);
                }
                return new WeiXinLoginAuth(stuAuthParam);
            }
        }
        // Reached for an empty or unrecognised platform type, which is reported with code 6,
        // distinct from the code 1 used for a null parameter.
        throw new ErrorParamException(6);
    }

}
