/*
 * Holds fixed wording as compile-time string constants plus a read-only list of sections, each
 * built from an id, a title and a list of heading and body items. All of the non-ASCII text is
 * written as Unicode escape sequences joined with +, so the source file stays plain ASCII while
 * the strings hold the full characters. Callers read TITLE, UPDATED_AT and INTRO directly and walk
 * sections in list order. Beyond building the two lists, nothing here computes anything. The shown
 * code never changes any value after the object is initialized.
 */
package com.zenlelix.mobile.ui.home

/**
 * As a Kotlin object there is a single instance, created on first access to a non-const member
 * such as sections. Reading the const vals does not trigger that creation, because their values
 * are copied into the calling code when it is compiled.
 */
object UserAgreement {
    /**
     * Because this is const, the value must stay a compile-time String literal or a concatenation
     * of literals. A change reaches callers only once they are recompiled, which happens together
     * when they sit in the same module.
     */
    const val TITLE = "\u7528\u6237\u534f\u8bae\u4e0e\u9690\u79c1\u653f\u7b56"
    /**
     * Kept as a finished label string rather than a date value, so nothing parses, compares or
     * formats it. Changing the wording means replacing the whole escaped string by hand.
     */
    const val UPDATED_AT = "\u66f4\u65b0\u65e5\u671f\uff1a2026\u5e747\u67089\u65e5"
    /**
     * Joining literals with + is allowed in a const val, and the compiler folds the pieces into
     * one string. The pieces are joined with no separator, so a break between literals can fall in
     * the middle of a sentence without changing the text. Adding a space or a line break inside
     * the quotes at such a break would put that character into the result.
     */
    const val INTRO =
        "\u6b22\u8fce\u4f7f\u7528\u6c14\u6ce1\u97f3\u3002\u4f7f\u7528\u672c\u7f51\u7ad9\u53ca" +
            "\u76f8\u5173\u670d\u52a1\u524d\uff0c\u8bf7\u8ba4\u771f\u9605\u8bfb\u672c" +
            "\u534f\u8bae\u3002\u60a8\u5f00\u59cb\u4e0a\u4f20\u6587\u4ef6\u3001\u521b\u5efa\u5904" +
            "\u7406\u4efb\u52a1\u3001\u8d2d\u4e70\u5206\u949f\u6570\u6216\u7ee7\u7eed" +
            "\u4f7f\u7528\u670d\u52a1\uff0c\u5373\u8868\u793a\u60a8\u5df2\u7406\u89e3" +
            "\u5e76\u540c\u610f\u4ee5\u4e0b\u5185\u5bb9\u3002"

    /**
     * This cannot be const because listOf runs at runtime; the list is built once, when the object
     * initializes, and is typed as a read-only List. Sections and items keep the order written
     * here: two sections, service and then privacy, each with six items. The numbers at the start
     * of each heading, such as "1. ", are part of the literal text and are not taken from the list
     * position. Inserting, removing or moving an item therefore means renumbering the following
     * headings by hand. Nothing checks that section ids are unique. ASCII text such as "API Key"
     * is written directly, mixed with escapes in the same literal.
     */
    val sections = listOf(
        UserAgreementSection(
            id = "service",
            title = "\u4e00\u3001\u7528\u6237\u670d\u52a1\u4e0e\u4ed8" +
                "\u8d39\u5206\u949f\u8bf4\u660e",
            items = listOf(
                UserAgreementItem(
                    heading = "1. \u670d\u52a1\u5185\u5bb9",
                    body = "\u6c14\u6ce1\u97f3\u4e3a\u7528\u6237\u63d0\u4f9b\u4eba\u58f0" +
                        "\u4e0e\u4f34\u594f\u5206\u79bb\u3001\u591a\u97f3\u8f68" +
                        "\u5206\u79bb\u3001\u97f3\u9891\u88c1\u526a\u3001\u62fc" +
                        "\u63a5\u3001\u683c\u5f0f\u8f6c\u6362\u3001\u5347\u964d" +
                        "\u8c03\u3001\u89c6\u9891\u97f3\u9891\u63d0\u53d6\u7b49" +
                        "\u5728\u7ebf\u97f3\u9891\u5904\u7406\u80fd\u529b\u3002\u5b9e" +
                        "\u9645\u5f00\u653e\u7684\u529f\u80fd\u3001\u652f\u6301" +
                        "\u683c\u5f0f\u3001\u6587\u4ef6\u5927\u5c0f\u548c\u5904" +
                        "\u7406\u65f6\u957f\u4ee5\u9875\u9762\u5c55\u793a\u4e3a" +
                        "\u51c6\uff0c\u90e8\u5206\u529f\u80fd\u53ef\u80fd\u5904" +
                        "\u4e8e\u6d4b\u8bd5\u6216\u6f14\u793a\u9636\u6bb5\u3002",
                ),
                UserAgreementItem(
                    heading = "2. \u6587\u4ef6\u4e0a\u4f20\u4e0e\u4f7f\u7528\u8981\u6c42",
                    body = "\u60a8\u5e94\u786e\u4fdd\u5bf9\u4e0a\u4f20" +
                        "\u7684\u97f3\u9891\u3001\u89c6\u9891\u53ca\u5176" +
                        "\u4ed6\u5185\u5bb9\u62e5\u6709\u5408\u6cd5\u6743" +
                        "\u5229\u6216\u5df2\u53d6\u5f97\u5fc5\u8981\u6388" +
                        "\u6743\uff0c\u4e0d\u5f97\u4e0a\u4f20\u4fb5\u72af" +
                        "\u8457\u4f5c\u6743\u3001\u9690\u79c1\u6743\u3001" +
                        "\u8096\u50cf\u6743\u6216\u5176\u4ed6\u5408\u6cd5" +
                        "\u6743\u76ca\u7684\u5185\u5bb9\uff0c\u4e5f\u4e0d" +
                        "\u5f97\u5229\u7528\u670d\u52a1\u5236\u4f5c\u3001\u4f20" +
                        "\u64ad\u8fdd\u6cd5\u8fdd\u89c4\u4fe1\u606f\u3002\u56e0" +
                        "\u4e0a\u4f20\u6216\u4f7f\u7528\u5185\u5bb9\u5f15" +
                        "\u53d1\u7684\u4e89\u8bae\u53ca\u8d23\u4efb\u7531\u7528" +
                        "\u6237\u81ea\u884c\u627f\u62c5\u3002",
                ),
                UserAgreementItem(
                    heading = "3. \u5904\u7406\u7ed3\u679c\u4e0e\u6ce8\u610f\u4e8b\u9879",
                    body = "\u97f3\u9891\u5904\u7406\u7ed3\u679c\u4f1a\u53d7" +
                        "\u5230\u539f\u59cb\u6587\u4ef6\u8d28\u91cf\u3001\u7f16" +
                        "\u7801\u65b9\u5f0f\u3001\u5f55\u5236\u73af\u5883\u53ca" +
                        "\u7b97\u6cd5\u80fd\u529b\u5f71\u54cd\uff0c\u6c14\u6ce1" +
                        "\u97f3\u4e0d\u4fdd\u8bc1\u6240\u6709\u6587\u4ef6\u5747" +
                        "\u80fd\u8fbe\u5230\u5b8c\u5168\u4e00\u81f4\u6216\u65e0" +
                        "\u7455\u75b5\u7684\u5904\u7406\u6548\u679c\u3002\u8bf7" +
                        "\u5728\u4efb\u52a1\u5b8c\u6210\u540e\u53ca\u65f6\u8bd5" +
                        "\u542c\u3001\u6838\u5bf9\u5e76\u4e0b\u8f7d\u7ed3\u679c" +
                        "\uff0c\u540c\u65f6\u81ea\u884c\u4fdd\u7559\u539f\u59cb" +
                        "\u6587\u4ef6\u548c\u91cd\u8981\u6210\u679c\u7684\u5907" +
                        "\u4efd\u3002",
                ),
                UserAgreementItem(
                    heading = "4. \u5206\u949f\u6570\u7684\u8d2d\u4e70\u4e0e\u6263\u9664",
                    body = "\u90e8\u5206\u5904\u7406\u670d\u52a1\u6309\u97f3" +
                        "\u9891\u6216\u89c6\u9891\u65f6\u957f\u6d88\u8017\u5206" +
                        "\u949f\u6570\u3002\u8d2d\u4e70\u524d\uff0c\u9875\u9762" +
                        "\u4f1a\u5c55\u793a\u5206\u949f\u5305\u4ef7\u683c\u3001" +
                        "\u6570\u91cf\u53ca\u9002\u7528\u8303\u56f4\uff1b\u652f" +
                        "\u4ed8\u6210\u529f\u540e\uff0c\u76f8\u5e94\u5206\u949f" +
                        "\u6570\u5c06\u53d1\u653e\u81f3\u5f53\u524d\u8d26\u6237" +
                        "\u3002\u521b\u5efa\u4efb\u52a1\u65f6\uff0c\u7cfb\u7edf" +
                        "\u4f1a\u6839\u636e\u6587\u4ef6\u65f6\u957f\u548c\u6240" +
                        "\u9009\u529f\u80fd\u6263\u9664\u6216\u51bb\u7ed3\u76f8" +
                        "\u5e94\u5206\u949f\u6570\uff0c\u5177\u4f53\u4ee5\u4efb" +
                        "\u52a1\u9875\u9762\u663e\u793a\u4e3a\u51c6\u3002",
                ),
                UserAgreementItem(
                    heading = "5. \u9000\u6b3e\u4e0e\u5f02\u5e38\u4efb\u52a1",
                    body = "\u5206\u949f\u6570\u5c5e\u4e8e\u6570\u5b57\u5316\u670d" +
                        "\u52a1\u6743\u76ca\uff0c\u8d2d\u4e70\u5e76\u5230\u8d26" +
                        "\u540e\uff0c\u9664\u6cd5\u5f8b\u53e6\u6709\u89c4\u5b9a" +
                        "\u6216\u6c14\u6ce1\u97f3\u660e\u786e\u627f\u8bfa\u5916" +
                        "\uff0c\u901a\u5e38\u4e0d\u652f\u6301\u65e0\u7406\u7531" +
                        "\u9000\u6b3e\u3002\u56e0\u7cfb\u7edf\u6545\u969c\u5bfc" +
                        "\u81f4\u4efb\u52a1\u672a\u521b\u5efa\u3001\u672a\u5904" +
                        "\u7406\u6210\u529f\u6216\u91cd\u590d\u6263\u9664\u7684" +
                        "\uff0c\u7ecf\u6838\u5b9e\u540e\u5c06\u9000\u56de\u5bf9" +
                        "\u5e94\u5206\u949f\u6570\u6216\u63d0\u4f9b\u7b49\u503c" +
                        "\u8865\u507f\u3002\u56e0\u7528\u6237\u6587\u4ef6\u635f" +
                        "\u574f\u3001\u683c\u5f0f\u4e0d\u53d7\u652f\u6301\u3001" +
                        "\u4e3b\u52a8\u4e2d\u6b62\u6216\u8fdd\u53cd\u672c\u534f" +
                        "\u8bae\u9020\u6210\u7684\u5931\u8d25\uff0c\u4e0d\u5c5e" +
                        "\u4e8e\u7cfb\u7edf\u5f02\u5e38\u3002",
                ),
                UserAgreementItem(
                    heading = "6. \u8d26\u6237\u4e0e\u670d\u52a1\u53d8\u66f4",
                    body = "\u8bf7\u59a5\u5584\u4fdd\u7ba1\u8d26\u6237" +
                        "\u3001\u9a8c\u8bc1\u7801\u53ca API Key\uff0c\u4e0d\u5f97" +
                        "\u8f6c\u8ba9\u3001\u51fa\u79df\u6216\u4ee5\u5176\u4ed6" +
                        "\u65b9\u5f0f\u63d0\u4f9b\u7ed9\u4ed6\u4eba\u6ee5\u7528" +
                        "\u3002\u4e3a\u7ef4\u62a4\u670d\u52a1\u5b89\u5168\u548c" +
                        "\u4f53\u9a8c\uff0c\u6c14\u6ce1\u97f3\u53ef\u80fd\u5bf9" +
                        "\u529f\u80fd\u3001\u4ef7\u683c\u3001\u5206\u949f\u89c4" +
                        "\u5219\u6216\u670d\u52a1\u65b9\u5f0f\u8fdb\u884c\u8c03" +
                        "\u6574\uff0c\u5e76\u901a\u8fc7\u9875\u9762\u63d0\u793a" +
                        "\u7b49\u5408\u7406\u65b9\u5f0f\u544a\u77e5\u7528\u6237" +
                        "\u3002\u5bf9\u4e8e\u5b58\u5728\u5f02\u5e38\u8c03\u7528" +
                        "\u3001\u653b\u51fb\u3001\u4f5c\u5f0a\u6216\u8fdd\u6cd5" +
                        "\u98ce\u9669\u7684\u8d26\u6237\uff0c\u5e73\u53f0\u6709" +
                        "\u6743\u9650\u5236\u6216\u505c\u6b62\u670d\u52a1\u3002",
                ),
            ),
        ),
        UserAgreementSection(
            id = "privacy",
            title = "\u4e8c\u3001\u9690\u79c1\u534f\u8bae",
            items = listOf(
                UserAgreementItem(
                    heading = "1. \u4fe1\u606f\u7684\u6536\u96c6",
                    body = "\u4e3a\u5b8c\u6210\u767b\u5f55\u3001\u4efb\u52a1\u5904" +
                        "\u7406\u3001\u652f\u4ed8\u548c\u670d\u52a1\u4fdd\u969c" +
                        "\uff0c\u6211\u4eec\u53ef\u80fd\u6536\u96c6\u60a8\u4e3b" +
                        "\u52a8\u63d0\u4f9b\u6216\u4f7f\u7528\u670d\u52a1\u65f6" +
                        "\u4ea7\u751f\u7684\u4fe1\u606f\uff0c\u5305\u62ec\u8d26" +
                        "\u6237\u6807\u8bc6\u3001\u8054\u7cfb\u65b9\u5f0f\u3001" +
                        "\u8ba2\u5355\u4e0e\u5206\u949f\u6570\u8bb0\u5f55\u3001" +
                        "\u4e0a\u4f20\u6587\u4ef6\u7684\u57fa\u7840\u4fe1\u606f" +
                        "\u3001\u4efb\u52a1\u72b6\u6001\u3001\u8bbe\u5907\u4e0e" +
                        "\u6d4f\u89c8\u5668\u4fe1\u606f\u3001\u8bbf\u95ee\u65e5" +
                        "\u5fd7\u53ca\u9519\u8bef\u8bb0\u5f55\u3002",
                ),
                UserAgreementItem(
                    heading = "2. \u4e0a\u4f20\u6587\u4ef6\u7684\u5904\u7406",
                    body = "\u60a8\u4e0a\u4f20\u7684\u97f3\u9891\u6216\u89c6" +
                        "\u9891\u4ec5\u7528\u4e8e\u5b8c\u6210\u6240\u9009\u62e9" +
                        "\u7684\u5904\u7406\u4efb\u52a1\u3001\u751f\u6210\u7ed3" +
                        "\u679c\u53ca\u5904\u7406\u5fc5\u8981\u7684\u6545\u969c" +
                        "\u6392\u67e5\u3002\u6211\u4eec\u4e0d\u4f1a\u672a\u7ecf" +
                        "\u8bb8\u53ef\u5c06\u60a8\u7684\u6587\u4ef6\u516c\u5f00" +
                        "\u6216\u7528\u4e8e\u4e0e\u670d\u52a1\u65e0\u5173\u7684" +
                        "\u7528\u9014\u3002\u4efb\u52a1\u6587\u4ef6\u548c\u5904" +
                        "\u7406\u7ed3\u679c\u4f1a\u6309\u7167\u4e1a\u52a1\u9700" +
                        "\u8981\u4fdd\u7559\u6709\u9650\u65f6\u95f4\uff0c\u671f" +
                        "\u6ee1\u540e\u53ef\u80fd\u81ea\u52a8\u5220\u9664\uff0c" +
                        "\u56e0\u6b64\u8bf7\u53ca\u65f6\u4e0b\u8f7d\u5e76\u81ea" +
                        "\u884c\u5907\u4efd\u3002",
                ),
                UserAgreementItem(
                    heading = "3. \u4fe1\u606f\u7684\u4f7f\u7528\u4e0e\u5171\u4eab",
                    body = "\u6211\u4eec\u4f7f\u7528\u76f8\u5173\u4fe1\u606f" +
                        "\u4ee5\u63d0\u4f9b\u670d\u52a1\u3001\u6838\u7b97\u5206" +
                        "\u949f\u6570\u3001\u5b8c\u6210\u652f\u4ed8\u3001\u4fdd" +
                        "\u969c\u8d26\u6237\u548c\u7cfb\u7edf\u5b89\u5168\u3001" +
                        "\u6539\u8fdb\u4ea7\u54c1\u4f53\u9a8c\u5e76\u56de\u5e94" +
                        "\u54a8\u8be2\u3002\u9664\u53d6\u5f97\u60a8\u7684\u6388" +
                        "\u6743\u3001\u5b8c\u6210\u5fc5\u8981\u670d\u52a1\u3001" +
                        "\u9075\u5b88\u6cd5\u5f8b\u6cd5\u89c4\u6216\u914d\u5408" +
                        "\u6709\u6743\u673a\u5173\u8981\u6c42\u5916\uff0c\u6211" +
                        "\u4eec\u4e0d\u4f1a\u5411\u65e0\u5173\u7b2c\u4e09\u65b9" +
                        "\u51fa\u552e\u6216\u62ab\u9732\u60a8\u7684\u4e2a\u4eba" +
                        "\u4fe1\u606f\u3002",
                ),
                UserAgreementItem(
                    heading = "4. \u4fe1\u606f\u5b89\u5168",
                    body = "\u6211\u4eec\u4f1a\u91c7\u53d6\u5408\u7406\u7684" +
                        "\u6280\u672f\u548c\u7ba1\u7406\u63aa\u65bd\u4fdd\u62a4" +
                        "\u4fe1\u606f\uff0c\u5c3d\u529b\u9632\u6b62\u672a\u7ecf" +
                        "\u6388\u6743\u7684\u8bbf\u95ee\u3001\u6cc4\u9732\u3001" +
                        "\u7be1\u6539\u6216\u4e22\u5931\u3002\u4f46\u4e92\u8054" +
                        "\u7f51\u670d\u52a1\u65e0\u6cd5\u4fdd\u8bc1\u7edd\u5bf9" +
                        "\u5b89\u5168\uff0c\u8bf7\u52ff\u5728\u6587\u4ef6\u540d" +
                        "\u3001\u6b4c\u8bcd\u6216\u4e0a\u4f20\u5185\u5bb9\u4e2d" +
                        "\u5305\u542b\u4e0d\u5fc5\u8981\u7684\u654f\u611f\u4e2a" +
                        "\u4eba\u4fe1\u606f\u3002",
                ),
                UserAgreementItem(
                    heading = "5. \u7528\u6237\u6743\u5229",
                    body = "\u60a8\u53ef\u4ee5\u4f9d\u6cd5\u67e5\u8be2\u3001" +
                        "\u66f4\u6b63\u6216\u5220\u9664\u76f8\u5173\u4e2a\u4eba" +
                        "\u4fe1\u606f\uff0c\u4e5f\u53ef\u4ee5\u505c\u6b62\u4f7f" +
                        "\u7528\u670d\u52a1\u5e76\u7533\u8bf7\u6ce8\u9500\u8d26" +
                        "\u6237\u3002\u6d89\u53ca\u8ba2\u5355\u3001\u652f\u4ed8" +
                        "\u3001\u5b89\u5168\u5ba1\u8ba1\u6216\u6cd5\u5f8b\u8981" +
                        "\u6c42\u7684\u4fe1\u606f\uff0c\u53ef\u80fd\u9700\u8981" +
                        "\u5728\u6cd5\u5b9a\u671f\u9650\u5185\u7ee7\u7eed\u4fdd" +
                        "\u5b58\u3002\u60a8\u53ef\u901a\u8fc7\u7f51\u7ad9\u516c" +
                        "\u5e03\u7684\u8054\u7cfb\u65b9\u5f0f\u63d0\u4ea4\u7533" +
                        "\u8bf7\uff0c\u6211\u4eec\u5c06\u5728\u6838\u5b9e\u8eab" +
                        "\u4efd\u540e\u5904\u7406\u3002",
                ),
                UserAgreementItem(
                    heading = "6. \u672a\u6210\u5e74\u4eba\u4fdd\u62a4" +
                        "\u4e0e\u534f\u8bae\u66f4\u65b0",
                    body = "\u672a\u6210\u5e74\u4eba\u5e94\u5728\u76d1\u62a4" +
                        "\u4eba\u6307\u5bfc\u548c\u540c\u610f\u4e0b\u4f7f\u7528" +
                        "\u672c\u670d\u52a1\u53ca\u8d2d\u4e70\u5206\u949f\u6570" +
                        "\u3002\u6211\u4eec\u53ef\u80fd\u6839\u636e\u670d\u52a1" +
                        "\u53d8\u5316\u6216\u6cd5\u5f8b\u8981\u6c42\u66f4\u65b0" +
                        "\u672c\u534f\u8bae\uff1b\u91cd\u5927\u53d8\u66f4\u4f1a" +
                        "\u901a\u8fc7\u9875\u9762\u63d0\u793a\u7b49\u65b9\u5f0f" +
                        "\u544a\u77e5\u3002\u66f4\u65b0\u540e\u7684\u534f\u8bae" +
                        "\u81ea\u516c\u5e03\u4e4b\u65e5\u8d77\u751f\u6548\uff0c" +
                        "\u7ee7\u7eed\u4f7f\u7528\u670d\u52a1\u89c6\u4e3a\u63a5" +
                        "\u53d7\u66f4\u65b0\u540e\u7684\u5185\u5bb9\u3002",
                ),
            ),
        ),
    )
}
