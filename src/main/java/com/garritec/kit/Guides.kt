/*
 * Holds a fixed table of user-facing help text for each app, keyed by a short lowercase id, plus
 * one lookup function over it. A caller passes an id to `of`, which reads the table directly. An
 * id missing from the table yields null rather than an error. The table is built once, on first
 * access to the object, and every caller then shares the same entries. Nothing is added or changed
 * after that. Many entries repeat the same setup sentence word for word, so changing that wording
 * means editing each entry that uses it.
 */
package com.garritec.kit

/** 앱 id 별 쓰는 법: 이름, 하는 일, 미리 필요한 것(없으면 빈 문자열). */
object Guides {
    /**
     * Every entry in the table builds a Guide from three positional strings, in the order name,
     * what, need. Reordering these parameters would therefore quietly put the wrong text in the
     * wrong field rather than fail to compile. As a data class it compares by value. Nothing here
     * checks for an empty `need`, so treating the empty string as "no prerequisite" is up to
     * whoever reads it.
     */
    data class Guide(val name: String, val what: String, val need: String)

    /**
     * Looks up the id exactly as given, with no trimming or case folding. For example, of("bus")
     * returns the bus entry, while of("Bus") or of(" bus") return null. Repeated calls with the
     * same id return the same Guide instance held in the map.
     */
    fun of(id: String): Guide? = ALL[id]

    /**
     * Public and read-only, so callers can list every app as well as look one up. The map keeps
     * the pairs in the order written here, which is alphabetical by id, so iteration follows that
     * order. Each key must appear only once, because a repeated key would silently replace the
     * earlier pair. Some `need` texts refer to other apps by their display name rather than their
     * id. '보고 묻기' is the name of "ask", '안경 조작' is "pad", and 'HUD 커넥터 (휴대폰용)' is "relay".
     * Renaming one of those entries should update those mentions too.
     */
    val ALL = mapOf(
        "act" to Guide(
            "보고 시키기",
            "포스터를 보며 \"일정에 넣어 줘\" 하고 끄덕이면, 휴대폰이 알아서 등록합니다.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다. " +
                "휴대폰에서 일정·연락처를 넣으려면 HUD 커넥터를 안경과 휴대폰에 넣고 짝지어야 합니다.",
        ),
        "ask" to Guide(
            "보고 묻기",
            "눈앞에 보이는 걸 그대로 물어보세요. 사진을 보고 AI가 답합니다.",
            "처음 켜면 설정 QR 을 묻습니다. 휴대폰으로 glim.example/setup 에서 모델 주소·열쇠를 넣어 만든 QR 을 바라보세요.",
        ),
        "bus" to Guide(
            "버스",
            "근처 정류장의 버스 도착 시간을 바로 봅니다.",
            "공공데이터포털(data.go.kr) 버스 열쇠로 glim.example/setup/bus.html 에서 설정 QR 을 만들어 보여 줍니다.",
        ),
        "caption" to Guide(
            "실시간 자막",
            "시끄러운 곳에서도 들리는 말을 자막으로 보여 줍니다.",
            "안경에 받아 적기가 없으면 AI 설정(OpenAI 모델)으로 받아 적습니다.",
        ),
        "cook" to Guide(
            "요리",
            "냉장고 재료를 보여 주면 메뉴를 골라 주고, 순서를 한 줄씩. 손이 젖어도 끄덕이면 다음.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "count" to Guide(
            "횟수",
            "스쿼트, 팔굽혀펴기 횟수를 대신 세어 줍니다.",
            "",
        ),
        "cue" to Guide(
            "프롬프터",
            "말하는 속도에 맞춰 대본이 따라 올라갑니다.",
            "대본은 휴대폰에서 넣습니다. '안경 조작' 앱을 함께 넣어 두세요.",
        ),
        "doze" to Guide(
            "꾸벅",
            "졸다가 고개가 툭 떨어지면 깨워 줍니다.",
            "",
        ),
        "filler" to Guide(
            "말버릇",
            "발표 연습 때 \"약간\", \"뭔가\"를 몇 번 했는지 세어 줍니다.",
            "",
        ),
        "flip" to Guide(
            "눈짓 스위치",
            "스탠드를 바라보고 고개를 끄덕이면 불이 켜집니다. 쓰던 스마트 플러그 그대로.",
            "켜고 끌 스마트 플러그·스위치 주소는 휴대폰에서 넣습니다. 안경과 같은 Wi-Fi 여야 합니다.",
        ),
        "glance" to Guide(
            "곁눈",
            "걷는 동안 새로 눈에 띄는 것만 한 줄로 알려 줍니다.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "height" to Guide(
            "높이 재기",
            "나무나 건물 높이를, 아래와 꼭대기를 한 번씩 보는 것만으로 잽니다.",
            "",
        ),
        "hud" to Guide(
            "HUD 커넥터",
            "휴대폰 알림 중 필요한 것만 골라 안경에 띄웁니다. 휴대폰 쪽 짝꿍과 함께 씁니다.",
            "휴대폰에 'HUD 커넥터 (휴대폰용)'도 깔고, 안경에 뜨는 QR 을 휴대폰 앱으로 찍어 짝짓습니다. 같은 Wi-Fi(또는 핫스팟)여야 합니다.",
        ),
        "hue" to Guide(
            "색 이름",
            "보고 있는 곳의 색 이름을 알려 줍니다. 헷갈리기 쉬운 색도요.",
            "",
        ),
        "ieum" to Guide(
            "이음",
            "한 방에서 계속 이야기하고, 다른 방 이야기까지 기억해 답합니다. 기록은 내 Cloudflare 서버에만. 쓸어 넘겨 찍고 묻기, Claude·ChatGPT 의 사진·영상 부탁도 받아요.",
            "내 Cloudflare 무료 계정에 이음 서버를 하나 만들어 씁니다. 서버 만드는 법은 지금 다시 정리하고 있습니다.",
        ),
        "label" to Guide(
            "이름표",
            "물건을 보고 톡 두드리면 외국어 이름을 알려 주고 단어장에 모읍니다.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "level" to Guide(
            "수평",
            "액자를 걸 때 렌즈에 수평선을 띄워 줍니다.",
            "",
        ),
        "memo" to Guide(
            "말로 메모",
            "톡 두드리고 말하면 메모가 됩니다. 나중에 휴대폰으로 꺼내 보세요.",
            "안경에 받아 적기가 없으면 AI 설정(OpenAI 모델)으로 받아 적습니다.",
        ),
        "neck" to Guide(
            "거북목",
            "고개를 너무 오래 숙이고 있으면 살짝 알려 줍니다.",
            "",
        ),
        "nodok" to Guide(
            "끄덕 승인",
            "컴퓨터의 \"계속할까요?\"에 고개만 끄덕여 답합니다.",
            "",
        ),
        "pad" to Guide(
            "안경 조작",
            "휴대폰을 안경의 리모컨과 키보드로 씁니다.",
            "안경과 휴대폰이 같은 Wi-Fi(또는 핫스팟)에 있어야 합니다. 안경에 뜨는 QR 을 휴대폰으로 찍으면 리모컨·키보드가 열립니다.",
        ),
        "pin" to Guide(
            "못",
            "그 자리에 메모를 꽂아 두면, 다시 가까이 갔을 때 나타납니다.",
            "",
        ),
        "plan" to Guide(
            "평면도",
            "방 모서리를 한 번씩 바라보면 평면도와 넓이가 나옵니다. 줄자 없이.",
            "",
        ),
        "price" to Guide(
            "값 바꾸기",
            "해외 가격표는 원화로, 마일과 화씨는 익숙한 단위로 바꿔 보여 줍니다.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "quote" to Guide(
            "밑줄",
            "책 속 좋은 문장을 보고 톡 두드리면 옮겨 적어 둡니다.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "read" to Guide(
            "확대·읽기",
            "작은 글씨를 찍으면 크게 보여 주고, 소리 내어 읽어 줍니다.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "recall" to Guide(
            "기억",
            "열쇠를 어디 뒀는지 물어보세요. 안경이 본 것을 기억해 뒀다가 알려 줍니다.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "relay" to Guide(
            "HUD 커넥터 (휴대폰용)",
            "휴대폰에 설치하는 짝꿍 앱. 알림과 위치를 안경으로 보내고, 휴대폰에서 트는 영상 소리를 이음 렌즈에 한국어 자막으로 띄웁니다. 손목 리모컨을 켜면 시계의 음악 단추(이전·재생·다음)로 안경 메뉴를 넘기고 고릅니다(시험 중).",
            "안경 쪽 HUD 커넥터와 짝지어 씁니다. 이음의 휴대폰 소리 자막도 이 앱이 소리를 보냅니다.",
        ),
        "route" to Guide(
            "길 안내",
            "고개를 돌리면 화살표도 따라 돕니다. 걸으면서 길 찾기.",
            "목적지는 휴대폰에서 넣습니다. '안경 조작' 앱을 함께 넣어 두세요.",
        ),
        "rsvp" to Guide(
            "빠르게 읽기",
            "글을 한 자리에서 한 덩어리씩 보여 줘 빠르게 읽습니다.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "sky" to Guide(
            "하늘",
            "밤하늘을 올려다보면 별자리 선과 행성 이름이 그 자리에 떠오릅니다.",
            "",
        ),
        "sound" to Guide(
            "소리 알림",
            "사이렌이나 경보음이 울리면 눈으로 알려 줍니다.",
            "",
        ),
        "steps" to Guide(
            "단계 안내",
            "할 일을 말하면 한 단계씩 안내합니다. 끄덕이면 다음으로.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "stick" to Guide(
            "붙임쪽지",
            "현관에 \"우산 챙기기\"를 붙여 두세요. 다음에 그쪽을 보면 쪽지가 보입니다.",
            "",
        ),
        "stretch" to Guide(
            "목 풀기",
            "제대로 돌려야 시간이 가는 목 스트레칭 여섯 가지.",
            "",
        ),
        "stride" to Guide(
            "달리기 폼",
            "달릴 때 발걸음 박자와 자세를 봐 줍니다.",
            "",
        ),
        "sun" to Guide(
            "해 길",
            "창밖을 보면 오늘, 한겨울, 한여름에 볕이 드는 시간을 알려 줍니다.",
            "",
        ),
        "talk" to Guide(
            "라이브 통역",
            "외국인과 마주 보고 대화하세요. 상대 말은 자막으로, 내 말은 스피커로.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다.",
        ),
        "tilt" to Guide(
            "고개 2048",
            "고개를 까딱여서 하는 2048 게임. 목 운동은 덤.",
            "",
        ),
        "timer" to Guide(
            "말로 타이머",
            "\"라면 3분\" 하고 말하면 끝. 여러 개도 한 번에 돌립니다.",
            "안경에 받아 적기가 없으면 AI 설정(OpenAI 모델)으로 받아 적습니다.",
        ),
        "tune" to Guide(
            "조율",
            "기타 줄을 감으면서 눈앞의 바늘로 조율합니다.",
            "",
        ),
        "vocab" to Guide(
            "단어장",
            "알면 끄덕, 모르면 도리도리. 잊을 즈음 다시 물어봅니다.",
            "",
        ),
        "web" to Guide(
            "브라우저",
            "웹페이지와 PDF를 안경 화면에 맞게 다시 정리해 보여 줍니다.",
            "주소와 찾을 말은 휴대폰에서 넣습니다. '안경 조작' 앱을 함께 넣어 두세요.",
        ),
        "whisper" to Guide(
            "귓속말",
            "회의 중에 질문이 나오면 답할 거리를 렌즈에 살짝 띄워 줍니다.",
            "처음 한 번 AI 설정이 필요합니다: 휴대폰으로 glim.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽으면 모든 앱이 같이 씁니다. 미리 알려 둘 것은 휴대폰에서 넣습니다.",
        ),
    )
}
