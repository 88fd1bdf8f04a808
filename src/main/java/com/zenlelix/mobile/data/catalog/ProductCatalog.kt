/*
 * Holds the fixed catalog of user-facing audio features and professional separation methods, and
 * builds the configuration the app runs for a chosen professional method. The six top-level
 * features are kept in an insertion-ordered map keyed by FeatureId, and each one carries its
 * title, description, button label, operation, output tracks and progress steps. The professional
 * entry is only a template. proFeatureConfig copies it and overlays the fields of the selected
 * ProMethod. For the harmony method, it also takes the track list from the chosen
 * HarmonyModelOption. All values are built once, when the object is first accessed, and are never
 * modified afterwards.
 */
package com.zenlelix.mobile.data.catalog

object ProductCatalog {
    /**
     * Holds the same six FeatureId values used as keys in features, so looking up each tab with
     * feature() finds an entry.
     */
    val tabOrder = listOf(
        FeatureId.Vocal,
        FeatureId.Stems,
        FeatureId.SixStems,
        FeatureId.Midi,
        FeatureId.Denoise,
        FeatureId.Pro,
    )

    /**
     * Lists every MidiStem constant in the order they are declared, which is the order the MIDI
     * stem choices appear in.
     */
    val midiStemOptions = MidiStem.entries
    /**
     * Shared by the Harmony method's default tracks and its Split option, so the two always show
     * the same two tracks.
     */
    private val harmonyLeadBackingTracks = listOf(
        Track("主唱", "输出主唱声部结果。"),
        Track("和声", "输出和声声部结果。"),
    )
    /**
     * Used only by the Extract harmony option, which outputs a single track.
     */
    private val harmonyBackingOnlyTracks = listOf(
        Track("和声", "输出和声声部结果。"),
    )

    /**
     * linkedMapOf keeps insertion order, so iterating over the map follows the order listed here.
     * Midi sets directTask and gives no profileId. Pro gives no profileId either, because
     * proFeatureConfig replaces its profile, pipeline, tracks and description with values from the
     * selected method.
     */
    val features: Map<FeatureId, FeatureConfig> = linkedMapOf(
        FeatureId.Vocal to FeatureConfig(
            id = FeatureId.Vocal,
            title = "人声分离",
            description = "提取清晰人声，同时保留可用于翻唱或编辑的伴奏。",
            cta = "开始分离",
            operation = ProductOperation.Separate,
            tracks = listOf(
                Track("人声音轨", "提取清晰人声，保留演唱细节。"),
                Track("伴奏音轨", "生成人声移除后的伴奏，适合翻唱或二次编辑。"),
            ),
            steps = listOf("上传文件", "进入队列", "分离人声与伴奏", "生成结果"),
            profileId = "vocal_background",
        ),
        FeatureId.Stems to FeatureConfig(
            id = FeatureId.Stems,
            title = "4轨分离",
            description = "拆分人声、鼓、贝斯和其它声部，适合音乐制作和素材整理。",
            cta = "开始4轨分离",
            operation = ProductOperation.Separate,
            tracks = listOf(
                Track("人声音轨", "识别人声并生成独立结果。"),
                Track("鼓音轨", "分离鼓组和节奏打击部分。"),
                Track("贝斯音轨", "提取低频贝斯声部。"),
                Track("其他音轨", "整理剩余乐器和环境声。"),
            ),
            steps = listOf("上传文件", "进入队列", "拆分4轨", "生成结果"),
            profileId = "multi_instrument",
        ),
        FeatureId.SixStems to FeatureConfig(
            id = FeatureId.SixStems,
            title = "6轨分离",
            description = "在4轨基础上进一步拆出钢琴和吉他，输出人声、鼓、贝斯、钢琴、吉他和其他。该功能仍在实验调优中。",
            cta = "开始6轨分离",
            operation = ProductOperation.Separate,
            tracks = listOf(
                Track("人声音轨", "生成稳定的人声结果。"),
                Track("鼓音轨", "生成稳定的鼓组结果。"),
                Track("贝斯音轨", "生成稳定的贝斯结果。"),
                Track("钢琴音轨", "生成独立的钢琴结果。"),
                Track("吉他音轨", "生成独立的吉他结果。"),
                Track("其他音轨", "整理钢琴和吉他以外的剩余声部。"),
            ),
            steps = listOf("上传文件", "进入队列", "分离细分音轨", "生成结果"),
            profileId = "multi_instrument_6stem",
            experimental = true,
        ),
        FeatureId.Midi to FeatureConfig(
            id = FeatureId.Midi,
            title = "音频转 MIDI",
            description = "上传完整歌曲或单独音轨，生成可继续编辑的 MIDI 文件。钢琴和吉他先提供普通版转写。",
            cta = "开始转 MIDI",
            operation = ProductOperation.Midi,
            tracks = listOf(
                Track("选择音轨", "可选择人声、贝斯、鼓、钢琴或吉他。"),
                Track("输出文件", "生成一个或多个 MIDI 文件，可导入编曲软件继续编辑。"),
            ),
            steps = listOf("上传音频", "进入处理队列", "分离并转写", "生成 MIDI 文件"),
            directTask = true,
        ),
        FeatureId.Denoise to FeatureConfig(
            id = FeatureId.Denoise,
            title = "音频降噪",
            description = "减少底噪、电流声和环境噪音，适合录音清理。",
            cta = "开始降噪",
            operation = ProductOperation.Denoise,
            tracks = listOf(Track("降噪后音频", "降低底噪、电流声和环境噪音。")),
            steps = listOf("上传文件", "进入队列", "降低噪声", "生成结果"),
            profileId = "denoise",
        ),
        FeatureId.Pro to FeatureConfig(
            id = FeatureId.Pro,
            title = "专业分离",
            description = "面向复杂人声素材的专业分离，支持深度分离、重叠人声、和声、合唱男女声与漏音串音处理。",
            cta = "开始专业分离",
            operation = ProductOperation.Separate,
            tracks = listOf(
                Track("人声音轨", "面向复杂人声素材生成更清晰的人声结果。"),
                Track("伴奏音轨", "生成人声移除后的伴奏结果。"),
            ),
            steps = listOf("上传文件", "进入队列", "专业分离", "生成结果"),
        ),
    )

    /**
     * Overlap is also the first entry in proMethods, so it matches the fallback that proMethodById
     * returns for an id it cannot find.
     */
    val defaultProMethod = ProMethodId.Overlap
    /**
     * Used as the default harmonyMode argument of proFeatureConfig. It only affects the result
     * when the Harmony method is selected.
     */
    val defaultHarmonyMode = HarmonyMode.Split

    /**
     * The order of this list matters because its first element is the fallback method. Deep is the
     * only method here whose operation is Denoise rather than Separate. Harmony is the only method
     * that defines harmonyModels.
     */
    val proMethods: List<ProMethod> = listOf(
        ProMethod(
            id = ProMethodId.Overlap,
            title = "重叠人声分离",
            description = "尝试将同时出现的人声拆成独立声部。含背景音乐的素材会先自动去伴奏，效果仍在实验调优中。",
            tracks = listOf(
                Track("人声 1", "输出重叠人声中的第一路人声结果。"),
                Track("人声 2", "输出重叠人声中的第二路人声结果。"),
            ),
            enableMusicRemoval = true,
            operation = ProductOperation.Separate,
            profileId = "vocal_background",
            pipelinePurpose = "overlapping_voices_pipeline",
            cta = "开始重叠人声分离",
            steps = listOf("上传文件", "进入队列", "提取人声", "分离重叠人声"),
            experimental = true,
        ),
        ProMethod(
            id = ProMethodId.Harmony,
            title = "和声分离",
            description = "把主唱和与之同唱的和声声部分开，输出主唱与和声两条音轨。效果仍在实验调优中。",
            tracks = harmonyLeadBackingTracks,
            enableMusicRemoval = true,
            operation = ProductOperation.Separate,
            profileId = "vocal_background",
            pipelinePurpose = "harmony_separation_pipeline",
            cta = "开始和声分离",
            steps = listOf("上传文件", "进入队列", "提取人声", "分离和声"),
            experimental = true,
            harmonyModels = listOf(
                HarmonyModelOption(
                    mode = HarmonyMode.Extract,
                    title = "仅提取和声",
                    description = "只提取与主唱同唱的和声声部，输出一条和声音轨。",
                    tracks = harmonyBackingOnlyTracks,
                ),
                HarmonyModelOption(
                    mode = HarmonyMode.Split,
                    title = "分离主唱与和声",
                    description = "把主唱和与之同唱的和声分开，输出主唱与和声两条音轨。",
                    tracks = harmonyLeadBackingTracks,
                ),
            ),
        ),
        ProMethod(
            id = ProMethodId.ChorusGender,
            title = "合唱男女声分离",
            description = "针对男女对唱/合唱片段，尽量拆分男声与女声声部。需男女同时演唱，效果仍在实验调优中。",
            tracks = listOf(
                Track("男声", "输出合唱中的男声结果。"),
                Track("女声", "输出合唱中的女声结果。"),
            ),
            enableMusicRemoval = true,
            operation = ProductOperation.Separate,
            profileId = "vocal_background",
            pipelinePurpose = "chorus_gender_pipeline",
            cta = "开始合唱男女声分离",
            steps = listOf("上传文件", "进入队列", "提取人声", "分离男女声"),
            experimental = true,
        ),
        ProMethod(
            id = ProMethodId.Crosstalk,
            title = "漏音串音消除",
            description = "减少录音中不同声部之间的漏音与串音，输出多个结果供试听选择。",
            tracks = listOf(
                Track("结果1", "输出模型生成的第1个结果。"),
                Track("结果2", "输出模型生成的第2个结果。"),
            ),
            enableMusicRemoval = true,
            operation = ProductOperation.Separate,
            profileId = "crosstalk_suppression",
            cta = "开始漏音串音消除",
            steps = listOf("上传文件", "进入队列", "消除漏音串音", "生成结果"),
            experimental = true,
        ),
        ProMethod(
            id = ProMethodId.Wind,
            title = "管乐分离",
            description = "从混音中提取管乐或木管类声部，并保留剩余声部便于对比编辑。",
            tracks = listOf(
                Track("管乐音轨", "输出管乐声部结果。"),
                Track("其他音轨", "整理管乐以外的剩余声部。"),
            ),
            enableMusicRemoval = true,
            operation = ProductOperation.Separate,
            profileId = "wind_separation",
            cta = "开始管乐分离",
            steps = listOf("上传文件", "进入队列", "分离管乐", "生成结果"),
            experimental = true,
        ),
        ProMethod(
            id = ProMethodId.Saxophone,
            title = "萨克斯分离",
            description = "从混音中提取萨克斯声部，并保留剩余声部便于对比编辑。",
            tracks = listOf(
                Track("萨克斯音轨", "输出萨克斯声部结果。"),
                Track("其他音轨", "整理萨克斯以外的剩余声部。"),
            ),
            enableMusicRemoval = true,
            operation = ProductOperation.Separate,
            profileId = "saxophone_separation",
            cta = "开始萨克斯分离",
            steps = listOf("上传文件", "进入队列", "分离萨克斯", "生成结果"),
            experimental = true,
        ),
        ProMethod(
            id = ProMethodId.Deep,
            title = "深度分离",
            description = "先清理噪声，再完成人声和伴奏分离。",
            tracks = listOf(
                Track("人声音轨", "先降噪，再提取更清晰的人声。"),
                Track("伴奏音轨", "先降噪，再生成更干净的伴奏。"),
            ),
            enableMusicRemoval = true,
            operation = ProductOperation.Denoise,
            profileId = "denoise_split",
            cta = "开始深度分离",
            steps = listOf("上传文件", "进入队列", "音频清理", "生成结果"),
        ),
    )

    /**
     * getValue throws NoSuchElementException for an id with no entry. Every FeatureId listed in
     * tabOrder has an entry.
     */
    fun feature(id: FeatureId): FeatureConfig = features.getValue(id)

    /**
     * A linear search that falls back to the first method (Overlap) instead of returning null.
     * Callers therefore always get a method. first() would only throw if the list were empty.
     */
    fun proMethodById(methodId: ProMethodId): ProMethod {
        return proMethods.firstOrNull { it.id == methodId } ?: proMethods.first()
    }

    /**
     * Searches only the Harmony method's options. Returns null when no option has the given mode,
     * in which case proFeatureConfig falls back to the method's own tracks.
     */
    fun harmonyModelOptionByMode(mode: HarmonyMode): HarmonyModelOption? {
        return proMethodById(ProMethodId.Harmony).harmonyModels.firstOrNull { it.mode == mode }
    }

    /**
     * Overlays the chosen method's fields onto the Pro feature. The title is not overridden, so
     * every result keeps the Pro feature's title.
     */
    fun proFeatureConfig(
        methodId: ProMethodId,
        harmonyMode: HarmonyMode = defaultHarmonyMode,
    ): FeatureConfig {
        val base = feature(FeatureId.Pro)
        val method = proMethodById(methodId)
        // Only the Harmony method reads harmonyMode. For any other method, the option stays null
        // and a passed mode is ignored.
        val selectedHarmonyModel = if (method.id == ProMethodId.Harmony) {
            harmonyModelOptionByMode(harmonyMode)
        } else {
            null
        }
        // cta and steps fall back to the base values when the method's value is null. profileId
        // and pipelinePurpose are replaced without a fallback. For example, Harmony with Extract
        // yields the single backing track, profileId vocal_background, pipelinePurpose
        // harmony_separation_pipeline and harmonyMode Extract. Overlap with the default Split
        // yields Overlap's two voice tracks and a null harmonyMode.
        return base.copy(
            description = method.description,
            cta = method.cta ?: base.cta,
            operation = method.operation,
            tracks = selectedHarmonyModel?.tracks ?: method.tracks,
            steps = method.steps ?: base.steps,
            profileId = method.profileId,
            pipelinePurpose = method.pipelinePurpose,
            harmonyMode = if (method.id == ProMethodId.Harmony) harmonyMode else null,
        )
    }
}
